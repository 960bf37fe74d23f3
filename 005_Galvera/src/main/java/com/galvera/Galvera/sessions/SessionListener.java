/*
 * Session lifecycle callbacks for open, close, update, clean and recording start and stop,
 * declared over the session package's listener type.
 */
package com.galvera.Galvera.sessions;
import com.galvera.Galvera.session.EditSession;

public interface SessionListener extends com.galvera.Galvera.session.SessionListener {
    void onOpen(EditSession session);

    void onClose(EditSession session);

    void onUpdate(EditSession session);

    void onClean(EditSession session);

    void onRecordingStarted(EditSession session);

    void onRecordingStopped(EditSession session);
}
