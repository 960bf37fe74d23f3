/*
 * Static registry of edit sessions keyed by id, which also tracks a current session and the one
 * that was current before it. Sessions come either from subdirectories of the sessions directory
 * or from createSession. Each registered session gets its own SessionCleanupListener plus every
 * globally added listener. SessionCleanupListener writes the package-private fields directly: it
 * removes cleaned sessions and moves a closed current session into previousSession, so those
 * fields are state shared across both classes.
 */
package com.galvera.Galvera.sessions;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrackType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class SessionManager {
    /**
     * Package-private so SessionCleanupListener can remove entries; registering a session whose id
     * already exists replaces the earlier entry.
     */
    static HashMap sessionsById = new HashMap();
    static EditSession currentSession;
    static EditSession previousSession;
    private static ArrayList listeners = new ArrayList();

    /**
     * Each subdirectory name is taken as a session id and entries that are not directories are
     * skipped. Sessions that report themselves cleaned are counted but never registered.
     */
    public static void loadSessions() {
        FileStorage.makeDirs(getSessionsDirectory());
        int cleaned = 0;
        int loaded = 0;
        File file;
        if ((file = new File(getSessionsDirectory())).exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            int length = files.length;

            for (int index = 0; index < length; ++index) {
                File dir;
                if ((dir = files[index]).isDirectory()) {
                    new StringBuilder("Loading session ").append(dir.getName()).append(" from file system").toString();
                    EditSession session;
                    if (!(session = new EditSession(dir.getName())).isCleaned()) {
                        registerSession(session);
                        ++loaded;
                    } else {
                        ++cleaned;
                    }
                }
            }
        }

        new StringBuilder("Loaded ").append(loaded).append(" and cleaned ").append(cleaned).append(" sessions from file system").toString();
    }

    protected static String getSessionsDirectory() {
        return FileStorage.getSessionsDir();
    }

    public static EditSession getCurrentSession() {
        return currentSession;
    }

    public static EditSession getActiveSession() {
        return currentSession != null ? currentSession : previousSession;
    }

    /**
     * Added to the global list, so sessions registered later get it, and also to every session
     * already registered.
     */
    public static void addListener(SessionListener listener) {
        listeners.add(listener);
        Iterator i = getAllSessions().iterator();

        while (i.hasNext()) {
            EditSession session = (EditSession) i.next();
            session.addListener(listener);
        }

    }

    public static void removeListener(SessionListener listener) {
        listeners.remove(listener);
        Iterator i = getAllSessions().iterator();

        while (i.hasNext()) {
            EditSession session = (EditSession) i.next();
            session.removeListener(listener);
        }

    }

    /**
     * Requires an active session; with neither a current nor a previous session the call
     * dereferences null.
     */
    public static String getFilePath(TrackType source) {
        return getActiveSession().createLimitedItemPath(source, 0);
    }

    /**
     * The cleanup listener is attached before the global listeners, and the session is stored in
     * the map only after all listeners are attached.
     */
    private static void registerSession(EditSession session) {
        session.addListener(new SessionCleanupListener(session));
        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            SessionListener li = (SessionListener) i.next();
            session.addListener(li);
        }

        sessionsById.put(session.sessionId, session);
    }

    /**
     * The old current session is closed first, then a non-persisted previous session is discarded.
     * The new session becomes current, and this method calls onOpen on each global listener.
     */
    public static EditSession createSession() {
        if (currentSession != null && currentSession != null) {
            currentSession.close();
        }

        if (previousSession != null && !previousSession.persist) {
            previousSession.discard();
        }

        EditSession session;
        registerSession(session = new EditSession());
        currentSession = session;
        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            SessionListener li = (SessionListener) i.next();
            li.onOpen(session);
        }

        return session;
    }

    /**
     * Builds a new list on each call, sorted oldest first, so changing it leaves the registry
     * untouched.
     */
    public static ArrayList getAllSessions() {
        ArrayList sessions;
        Collections.sort(sessions = new ArrayList(sessionsById.values()), new SessionDateComparator());
        return sessions;
    }

    public static EditSession getSession(String sessionId) {
        return (EditSession) sessionsById.get(sessionId);
    }
}
