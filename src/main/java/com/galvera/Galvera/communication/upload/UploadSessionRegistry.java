package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;

import java.util.ArrayList;

/**
 * This class let's various Galvera modules to manage upload operations.
 */
public final class UploadSessionRegistry {

    /**
     * Constant listener list, used to initialize session objects with this listener.
     */
    private static ArrayList<UploadListener> sessions = new ArrayList<UploadListener>();

    /**
     * Returns currently stored sessions list.
     * 
     * @return List of upload bundles.
     */
    private static ArrayList<UploadSession> collectSources() {
        final ArrayList<UploadSession> uploadSessions = new ArrayList<UploadSession>();

        // Assumes that every stored session returns a non-null upload session.
        for (final EditSession session : (ArrayList<EditSession>) SessionManager.getSortedSessions()) {
            uploadSessions.add(session.upload);
        }

        return uploadSessions;
    }

    public static void addListener(final UploadListener listener) {
        // Adding the same listener twice registers it twice and gives duplicate callbacks.
        sessions.add(listener);

        final ArrayList<UploadSession> uploadSessions = collectSources();
        for (final UploadSession session : uploadSessions) {
            session.addListener(listener);
        }
    }

    public static void removeListener(final UploadListener listener) {
        // remove() drops only one occurrence of the listener, from the registry and from each
        // session.
        sessions.remove(listener);

        final ArrayList<UploadSession> uploadSessions = collectSources();
        for (final UploadSession session : uploadSessions) {
            session.listeners.remove(listener);
        }
    }

    /**
     * Always create sessions through this method so that the registered listeners get attached.
     */
    public static UploadSession createSession(final EditSession source) {
        final UploadSession session = new UploadSession(source);

        for (final UploadListener listener : sessions) {
            session.addListener(listener);
        }

        return session;
    }
}
