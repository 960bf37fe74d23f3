/*
 * Receives the page's injected window.close call from JavaScript. On the UI thread it sends a
 * message with code 50006 that carries the id extra, the JSON data string and the web view's
 * current URL.
 */
package com.galvera.Galvera.view.browser;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

public class GalveraBrowserCloseJavascriptInterface
{
    private GalveraBrowserActivity activity;
    
    public GalveraBrowserCloseJavascriptInterface(GalveraBrowserActivity activity)
    {
        this.activity = activity;
    }
    
    @JavascriptInterface
    public void close(final String data)
    {
        // JavascriptInterface methods run off the UI thread, so the web view is read only inside
        // the posted Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Bundle bundle = new Bundle();
                bundle.putInt("id", activity.getIntent().getIntExtra("id", 0));
                bundle.putString("data", data);
                bundle.putString("end_url", activity.browserView.webView.getUrl());
                activity.sendMessage(50006, bundle);
            }
        });
    }
}
