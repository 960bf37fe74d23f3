package com.galvera.Galvera.session;

/**
 * Keeps SessionManager's current and fallback fields in step with the lifecycle of one session.
 */
final class SessionCleanupListener implements SessionListener
{
	final EditSession session;
	
	SessionCleanupListener(final EditSession session)
	{
		this.session = session;
	}

	@Override
	public void onOpen(final EditSession session)
	{
		// nothing to do
	}

	@Override
	public void onClose(final EditSession session)
	{
		// Only the listener owned by the current session moves it to fallback. Other sessions
		// closing have no effect.
		if(this.session == SessionManager.currentSession)
		{
			SessionManager.fallbackSession = SessionManager.currentSession;
			SessionManager.currentSession = null;
		}
	}
	
	@Override
	public void onClean(final EditSession session)
	{
		// drops the session owning this listener from the registry
		SessionManager.sessionsById.remove(this.session.sessionId);
	}

	@Override
	public void onRecordingStarted(final EditSession session)
	{
		// nothing to do
	}

	@Override
	public void onRecordingStopped(final EditSession session)
	{
		// nothing to do
	}
	
	@Override
	public void onUpdate(final EditSession session)
	{
		// nothing to do
	}
};
