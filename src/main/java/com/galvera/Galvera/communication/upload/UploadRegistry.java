/*
 * Keeps a static list of upload listeners in step with each session's own list. Adding or removing
 * a listener applies to the upload session of every session SessionManager returns. createSession
 * gives a new upload session all listeners registered so far.
 */
package com.galvera.Galvera.communication.upload;

import java.util.ArrayList;
import java.util.Iterator;

import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;

public final class UploadRegistry {
	private static ArrayList listeners = new ArrayList();

	private final static ArrayList collectSessions() {
		final ArrayList sessions = new ArrayList();
		Iterator localIterator = SessionManager.getSortedSessions().iterator();
		while (localIterator.hasNext()) {
			EditSession recordingSession = (EditSession) localIterator.next();
			sessions.add(recordingSession.upload);
		}
		return sessions;
	}

	public final static void addListener(UploadListener listener) {
		listeners.add(listener);
		Iterator i = collectSessions().iterator();
		while (i.hasNext()) {
			UploadSession session = (UploadSession) i.next();
			session.addListener(listener);
		}
	}

	public final static void removeListener(UploadListener listener) {
		listeners.remove(listener);
		Iterator i = collectSessions().iterator();
		while (i.hasNext()) {
			UploadSession session = (UploadSession) i.next();
			// Removes from the session's list directly, since UploadSession offers only
			// addListener.
			session.listeners.remove(listener);
		}
	}

	/**
	 * Copies the current listeners into the new session; listeners added later reach it only
	 * through collectSessions.
	 */
	public final static UploadSession createSession(EditSession localSession) {
		UploadSession session = new UploadSession(localSession);
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			session.addListener((UploadListener) i.next());
		}
		return session;
	}
}
