/*
 * Holds a final reference to a GalveraWebView and nothing else.
 */
package com.galvera.Galvera.view;

final class WebViewRef
{
    final GalveraWebView webView;

    WebViewRef(GalveraWebView webView)
    {
        this.webView = webView;
    }
}
