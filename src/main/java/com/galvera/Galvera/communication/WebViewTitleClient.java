/*
 * Chrome client that forwards page title changes to a WebEventListener, or logs a warning when
 * none is set.
 */
package com.galvera.Galvera.communication;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvera.Galvera.device.GalveraLog;

public class WebViewTitleClient extends WebChromeClient {

    private WebEventListener listener = null;
    public final void setListener(WebEventListener l) {
        this.listener = l;
    }

    /**
     * The title is forwarded before the superclass handler runs, and the superclass runs whether
     * or not a listener exists.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        new StringBuilder("Page title changed to: ").append(title).toString();
        if (this.listener != null) {
            new StringBuilder("Sending titleChanged event: ").append(title).toString();
            listener.onTitleChanged(title);
        } else {
            GalveraLog.warning(new StringBuilder("Listener is null, cannot send titleChanged event: ").append(title).toString());
        }
        super.onReceivedTitle(view, title);
    }
}
