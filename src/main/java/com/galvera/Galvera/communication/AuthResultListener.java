package com.galvera.Galvera.communication;

/**
 * Told by a GalveraWebView's client how loading of its pages goes.
 */
public interface AuthResultListener
{
    void onPageStarted(String url);

    void onPageLoaded(String url);

    void onPageLoadFailed(String url);
}
