/*
 * Keeps a static list of registered observers and attaches them to upload sessions. register and
 * unregister apply to every session that SessionManager currently lists, and createSession
 * subscribes every registered observer to the new session. ArrayList.remove drops only the first
 * match, so an observer registered twice stays in the static list after one unregister.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;

import java.util.ArrayList;

public final class UploadManager {
	private static ArrayList<UploadObserver> sessions = new ArrayList<UploadObserver>();
	
	private static ArrayList<UploadSession> collectSessions() {
		final ArrayList<UploadSession> allSessions = new ArrayList<UploadSession>();
		for (EditSession session : (ArrayList<EditSession>) SessionManager.getSortedSessions()) {
			allSessions.add(session.upload);
		}
		return allSessions;
	}

	public static void register(UploadObserver observer) {
		sessions.add(observer);
		for (UploadSession session : collectSessions()) {
			session.addListener(observer);
		}
	}
	
	public static void unregister(UploadObserver observer) {
		sessions.remove(observer);
		for (UploadSession session : collectSessions()) {
			session.listeners.remove(observer);
		}
	}
	
	public static UploadSession createSession(EditSession data) {
		UploadSession session = new UploadSession(data);
		for (UploadObserver observer : sessions) {
			session.addListener(observer);
		}
		return session;
	}
}
