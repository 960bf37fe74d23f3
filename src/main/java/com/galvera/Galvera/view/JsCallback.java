/*
 * Receives results from page scripts through the JavaScript interface. callback looks up the
 * listener stored by evaluateWithCallback, delivers the result to it and removes it, and it
 * ignores unknown or repeated ids.
 */
package com.galvera.Galvera.view;

import android.webkit.JavascriptInterface;

import com.galvera.Galvera.communication.StringListener;

final class JsCallback {

    final GalveraWebView webView;


    JsCallback(GalveraWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public final void callback(int callbackId, final String result) {
        final StringListener listener = webView.callbacks.get(callbackId);
        if (listener != null) {
            listener.onString(result);
            webView.callbacks.remove(callbackId);
        }

    }

}
