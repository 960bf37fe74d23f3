/*
 * Holds the process-wide registry of edit sessions in static fields: sessionsById for every known
 * session, currentSession for the open one, and fallbackSession for the last closed one.
 * loadSessionsFromDisk fills the registry from the sessions directory. createSession closes the
 * current session, discards a non-persistent fallback and registers a new one. Each registered
 * session gets its own SessionCleanupListener plus every listener added through addListener.
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.data.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class SessionManager
{
	// keeps recording sessions mapped using their ids 
	static HashMap sessionsById = new HashMap();
	
 	// current session is set to null after it has been closed
	static EditSession currentSession;
	
	// fallback session (cleaned up when a new session is created)
	static EditSession fallbackSession;
	
	// listeners for session changes that will be registered to new sessions
	private static ArrayList listeners = new ArrayList();
	
	/**
	 * Each subdirectory becomes a session named after the directory. Sessions already marked
	 * cleaned are only counted, never registered.
	 */
	public static void loadSessionsFromDisk()
	{
		FileStorage.makeDirs(FileStorage.getSessionsDir());

		int loaded = 0;
		int cleanedCount = 0;
		final File dir = new File(FileStorage.getSessionsDir());
		if(dir.exists() && dir.isDirectory()) 
		{
			final File[] files = dir.listFiles();
			for(final File session : files) 
			{
				if(session.isDirectory()) 
				{
					new StringBuilder("Loading session ").append(session.getName()).append(" from file system").toString();
					final EditSession s = new EditSession(session.getName());

					// cleaned sessions are counted but not registered
					if(s.cleaned) 
					{
						cleanedCount++;
					}
					else {
						registerSession(s);
						loaded++;
					}
				}
			}
		}
		
		new StringBuilder("Loaded ").append(loaded).append(" and cleaned ").append(cleanedCount).append(" sessions from file system").toString();
	}
	
	protected static String getSessionsDirectory()
	{
		return FileStorage.getSessionsDir();
	}
		
	public static EditSession getCurrentSession()
	{
		return currentSession;
	}
	
	/**
	 * Prefers the open session, then the last closed one. Returns null when neither exists.
	 */
	public static EditSession getActiveSession()
	{
		if(currentSession != null)
		{
			return currentSession;
		}
		return fallbackSession;
	}
	
	/**
	 * The listener is stored for sessions registered later and is also attached now to each
	 * registered session. Adding it twice stores it twice in the list.
	 */
	public static void addListener(final SessionListener listener)
	{
		listeners.add(listener);
		for(final Object sessionObj : getSortedSessions())
		{
			final EditSession session = (EditSession)sessionObj;
			session.addListener(listener);
		}
	}
	
	public static void removeListener(final SessionListener listener)
	{
		listeners.remove(listener);
		for(final Object sessionObj : getSortedSessions())
		{
			final EditSession session = (EditSession)sessionObj;
			session.removeListener(listener);
		}
	}

	/**
	 * Needs an active session; with none, the call throws NullPointerException.
	 */
	public static String getFilePath(final TrackType options)
	{
		return getActiveSession().createLimitedItemPath(options, 0);
	}
	
	/**
	 * The cleanup listener is added before the shared ones. A repeated session id replaces the
	 * older map entry.
	 */
	private static void registerSession(final EditSession session)
	{
		session.addListener(new SessionCleanupListener(session));
		for(final Object listenerObj : listeners)
		{
			final SessionListener listener = (SessionListener)listenerObj;
			session.addListener(listener);
		}
		sessionsById.put(session.sessionId, session);		
	}
	
	/**
	 * The close runs before the fallback check. If closing reaches SessionCleanupListener.onClose,
	 * the session just closed becomes the fallback tested below.
	 */
	public static EditSession createSession()
	{
		// dispose the previous session
		if(currentSession != null)
		{
			if(currentSession != null) currentSession.close();
		}
		
		// delete the fallback session unless it is marked to persist
		if(fallbackSession != null && !fallbackSession.persist)
		{
			fallbackSession.discard();
		}
		
		// create new session
		final EditSession session = new EditSession();
		registerSession(session);

		currentSession = session;
		
		// notify all the listeners
		for(final Object listenerObj : listeners)
		{
			final SessionListener listener = (SessionListener)listenerObj;
			listener.onOpen(session);
		}
		return session;
	}
	
	public static ArrayList getSortedSessions()
	{
		final ArrayList sessions = new ArrayList(sessionsById.values());
		Collections.sort(sessions, new SessionDateComparator());
		return sessions;
	}
	
	public static EditSession getSession(final String id)
	{
		return (EditSession)sessionsById.get(id);
	}
}
