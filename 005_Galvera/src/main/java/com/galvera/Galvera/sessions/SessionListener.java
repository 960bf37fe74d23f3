package com.galvera.Galvera.sessions;

/**
 * Lifecycle events of a Session, sent to registered listeners.
 */
public interface SessionListener {
    void onOpen(Session session);

    void onClose(Session session);

    void onUpdate(Session session);

    void onClean(Session session);

    void onRecordingStarted(Session session);

    void onRecordingStopped(Session session);
}
