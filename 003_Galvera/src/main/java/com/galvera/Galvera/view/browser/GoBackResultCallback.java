package com.galvera.Galvera.view.browser;

import com.galvera.Galvera.communication.StringListener;

/**
 * Receives the back-key script result and keeps the activity so it can act on it.
 */
final class GoBackResultCallback implements StringListener {
    final GalveraBrowserActivity activity;

    GoBackResultCallback(GalveraBrowserActivity galveraBrowserActivity) {
        this.activity = galveraBrowserActivity;
    }

    // 'true' means the page did not handle back (or its goBack failed): the web view goes back
    // in its history, or the browser finishes when there is none.
    public final void onString(String result) {
        if (result.equalsIgnoreCase("true")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (activity.browserView.webView.canGoBack()) {
                        activity.browserView.webView.goBack();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
    }
}
