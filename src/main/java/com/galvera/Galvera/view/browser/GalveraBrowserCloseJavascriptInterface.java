/*
 * Bridge exposed to page scripts. close is invoked on a JavaScript thread, so the work is handed
 * to the UI thread.
 */
package com.galvera.Galvera.view.browser;

import android.webkit.JavascriptInterface;

public class GalveraBrowserCloseJavascriptInterface {

    GalveraBrowserActivity activity;

    public GalveraBrowserCloseJavascriptInterface(GalveraBrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @JavascriptInterface
    public void close(final String data) {
        activity.runOnUiThread(new JsCloseRunnable(this, data));
    }
}
