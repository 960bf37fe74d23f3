package com.galvera.Galvera.communication;

/**
 * Listener interface for receiving events from a WebView
 *
 */
public interface WebEventListener {
    /**
     * Each method receives the new title, URL or message string.
     */
    void onTitleChanged(String title);
    void onUrlChanged(String url);
    void onMessage(String message);
}
