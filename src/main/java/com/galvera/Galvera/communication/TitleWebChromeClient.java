/*
 * Forwards each page title a WebView reports to the attached WebEventListener, and logs a warning
 * when no listener is set.
 */
package com.galvera.Galvera.communication;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvera.Galvera.device.GalveraLog;

public class TitleWebChromeClient extends WebChromeClient {
    public WebEventListener listener = null;

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (listener != null) {
            listener.onTitleChanged(title);
        } else {
            GalveraLog.warning("Listener is null, cannot send titleChanged event: " + title);
        }
        // The superclass call runs whether or not a listener handled the title.
        super.onReceivedTitle(view, title);
    }
}
