/*
 * GalveraWebViewClient redirects other hosts and intercepts resources, except in BROWSER.
 */
package com.galvera.Galvera.view;

/**
 * Enumeration of the modes for the GalveraWebView.
 */
public enum WebViewMode
{
    SOCIAL, AUTH, BROWSER
}
