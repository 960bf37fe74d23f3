/*
 * Posted by the browser activity when show_toolbar is false. When run, the bottom bar becomes GONE
 * and takes no layout space.
 */
package com.galvera.Galvera.view.browser;

import android.view.View;

final class HideBackButtonRunnable implements Runnable {
	HideBackButtonRunnable(BrowserView layout){
		this.layout = layout;
	}
	
	// Hides the whole bottom toolbar
	@Override
	public void run() {
		layout.bottomBar.getView().setVisibility(View.GONE);
	}
	
	final BrowserView layout;
}
