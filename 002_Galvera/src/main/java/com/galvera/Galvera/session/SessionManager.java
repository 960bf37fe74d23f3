/*
 * Keeps a static registry of edit sessions keyed by id, plus the session currently open and the
 * one most recently closed. loadSessionsFromDisk builds a session for each subdirectory of the
 * sessions directory and registers those that survive their own restore. createSession closes the
 * current session, discards the last closed one unless it is marked persist, and registers a new
 * one. registerSession attaches an internal listener that moves the current session to lastClosed
 * on close and drops it from the map on clean, then adds each global listener.
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.model.Features;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class SessionManager {

    /**
     * Holds each registered session by id; entries leave only through the internal onClean
     * handler.
     */
    private static HashMap<String, EditSession> sessionsById = new HashMap<String, EditSession>();
    private static EditSession currentSession;
    /**
     * Set by the internal onClose handler and left set even after createSession discards that
     * session.
     */
    private static EditSession lastClosed;
    /**
     * Listeners here are attached to each registered session, including those registered later
     * through registerSession.
     */
    private static ArrayList<SessionListener> globalListeners = new ArrayList<SessionListener>();

    /**
     * Each subdirectory name is taken as a session id, and the EditSession constructor restores it
     * and may discard it. Only sessions left uncleaned are registered, and plain files in the
     * directory are skipped. The two counts feed only the summary text built at the end.
     */
    public static void loadSessionsFromDisk() {
        Features.makeDirs(Features.getSessionsDir());
        int loadCount = 0;
        int invalidCount = 0;
        File dir = new File(Features.getSessionsDir());
        if (dir.exists() && dir.isDirectory()) {
            File fileTree[] = dir.listFiles();
            EditSession session;
            for (File directory : fileTree) {
                if (directory.isDirectory()) {
                    StringBuilder sb = new StringBuilder("Loading session ");
                    sb.append(directory.getName()).append(" from file system");
                    session = new EditSession(directory.getName());
                    if (!session.cleaned) {
                        registerSession(session);
                        loadCount++;
                    } else {
                        invalidCount++;
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("Loaded ");
        sb.append(loadCount).append(" and cleaned ").append(invalidCount);
        sb.append(" sessions from file system");

    }

    protected static String getRootDirectory() {
        return Features.getSessionsDir();
    }

    public static EditSession getCurrent() {
        return currentSession;
    }

    /**
     * Falls back to the last closed session so its paths and status stay reachable after close;
     * null only when no session has been opened or closed.
     */
    public static EditSession getActiveSession() {
        return (currentSession != null) ? currentSession : lastClosed;
    }

    /**
     * Adding the same listener twice puts it into each list twice, since both are plain
     * ArrayLists.
     */
    public static void addGlobalListener(SessionListener cb) {
        globalListeners.add(cb);
        for (EditSession session : listSessionsByDate()) {
            session.addListener(cb);
        }
    }

    /**
     * Each remove drops one occurrence from the global list and from each registered session's
     * list.
     */
    public static void removeGlobalListener(SessionListener cb) {
        globalListeners.remove(cb);
        for (EditSession session : listSessionsByDate()) {
            session.listeners.remove(cb);
        }
    }

    /**
     * Throws NullPointerException when getActiveSession returns null; a limit of 0 means no older
     * file is deleted.
     */
    public static String createItemPath(TrackType type) {
        return getActiveSession().createLimitedItemPath(type, 0);
    }

    /**
     * The internal listener is added before the global ones, so on close it clears currentSession
     * before any global onClose handler runs, and those handlers then see getCurrent() return
     * null.
     */
    private static void registerSession(final EditSession session) {
        session.addListener(new SessionListener() {

            @Override
            public final void onClose(EditSession item) {
                // Compares against the captured session rather than the argument, so closing a
                // session that is not current leaves currentSession alone.
                if (session == currentSession)
                {
                    lastClosed = currentSession;
                    currentSession = null;
                }
            }

            @Override
            public final void onUpdate(EditSession item) {
            }

            @Override
            public final void onClean(EditSession item) {
                // After cleaning, listSessionsByDate and getSession no longer return this session.
                sessionsById.remove(session.sessionId);
            }

            @Override
            public final void onRecordingStarted(EditSession item) {
            }
            
            @Override
            public final void onRecordingStopped(EditSession item) {
            }
            
            @Override
            public final void onOpen(EditSession item) {
            }
            
        });
        
        for (SessionListener cb : globalListeners) {
            session.addListener(cb);
        }
        sessionsById.put(session.sessionId, session);
    }

    /**
     * Closing the previous session stops any recording and, through the internal listener, moves
     * it into lastClosed, which is then discarded unless persist is set. Global listeners get
     * onOpen directly here, after registration.
     */
    public static EditSession createSession() {
        if (currentSession != null) {
            if (currentSession != null) {
                currentSession.close();
            }
        }

        if (lastClosed != null && !lastClosed.persist) {
            lastClosed.discard();
        }

        EditSession session = new EditSession();
        registerSession(session);
        currentSession = session;
        for (SessionListener cb_ : globalListeners) {
            cb_.onOpen(session);
        }
        return session;
    }

    /**
     * Returns a new list, oldest first by createdAt; sessions with equal timestamps keep their
     * HashMap iteration order, since Collections.sort is stable.
     */
    public static ArrayList<EditSession> listSessionsByDate() {
        ArrayList<EditSession> list = new ArrayList<EditSession>(sessionsById.values());
        Comparator cmp = new Comparator() {
            @Override
            public final int compare(Object lhs, Object rhs) {
                EditSession a = (EditSession) lhs;
                EditSession b = (EditSession) rhs;
                if (a.createdAt.before(b.createdAt)) {
                    return -1;
                } else if (b.createdAt.before(a.createdAt)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Collections.sort(list, cmp);
        return list;
    }

    public static EditSession getSession(String id) {
        return sessionsById.get(id);
    }
}
