package com.galvera.Galvera.sessions;

/**
 * Keeps SessionManager's static state in step with one session's lifecycle events.
 */
final class SessionCleanupListener implements SessionListener {
    final Session session;

    SessionCleanupListener(Session session) {
        this.session = session;
    }

    public final void onClean(Session session) {
        // Removes previousSession's id, not the cleaned session's id; throws NullPointerException
        // if previousSession is null.
        SessionManager.sessionsById.remove(SessionManager.previousSession.getId());
    }

    public final void onClose(Session session) {
        // Only the session that is currently recording is moved to previous when it closes.
        if (this.session == SessionManager.currentSession) {
            SessionManager.previousSession = SessionManager.currentSession;
            SessionManager.currentSession = null;
        }

    }

    public final void onOpen(Session session) {
    }

    public final void onUpdate(Session session) {
    }

    public final void onRecordingStarted(Session session) {
    }

    public final void onRecordingStopped(Session session) {
    }
}
