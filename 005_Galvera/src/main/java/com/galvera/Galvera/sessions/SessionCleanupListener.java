/*
 * Per-session listener that SessionManager attaches to each registered session; its callbacks act
 * on the session it was built with, not on the argument.
 */
package com.galvera.Galvera.sessions;
import com.galvera.Galvera.session.EditSession;

final class SessionCleanupListener implements SessionListener {
    final EditSession session;

    SessionCleanupListener(EditSession session) {
        this.session = session;
    }

    public final void onClean(EditSession session) {
        // Removes the session owning this listener from the registry.
        SessionManager.sessionsById.remove(this.session.sessionId);
    }

    /**
     * The session moves to previousSession only when it is the current one, so getActiveSession
     * can still return it after it closes.
     */
    public final void onClose(EditSession session) {
        if (this.session == SessionManager.currentSession) {
            SessionManager.previousSession = SessionManager.currentSession;
            SessionManager.currentSession = null;
        }

    }

    public final void onOpen(EditSession session) {
    }

    public final void onUpdate(EditSession session) {
    }

    public final void onRecordingStarted(EditSession session) {
    }

    public final void onRecordingStopped(EditSession session) {
    }
}
