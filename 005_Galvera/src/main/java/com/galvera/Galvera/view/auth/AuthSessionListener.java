package com.galvera.Galvera.view.auth;

import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.view.GalveraBaseActivity;

/**
 * Script callback that holds the sign-in activity.
 */
final class AuthSessionListener implements StringListener {
	AuthSessionListener(GalveraBaseActivity authActivity, GalveraAuthView page){
		this.activity = authActivity;
		this.page = page;
	}

	/**
	 * Answer of the page's goBack() to the back key: 'true' (the page did not handle it, or the
	 * script failed) goes back in the web view's history, or finishes when there is none.
	 */
	public void onString(String result) {
		if (result.equalsIgnoreCase("true")) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (page.webView.canGoBack()) {
						page.webView.goBack();
					} else {
						activity.finish();
					}
				}
			});
		}
	}

	final GalveraBaseActivity activity;
	final GalveraAuthView page;
}
