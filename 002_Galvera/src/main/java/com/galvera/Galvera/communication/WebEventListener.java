/*
 * Callback contract for web page events: title changes, URL changes and messages.
 */
package com.galvera.Galvera.communication;

public interface WebEventListener {
    void onTitleChanged(String title);
    void onUrlChanged(String url);
    void onMessage(String message);
}
