/*
 * WebViewClient with a public WebEventListener slot, null until set; it overrides no callbacks.
 */
package com.galvera.Galvera.communication;

import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
    public WebEventListener listener = null;
}
