package com.galvera.Galvera.session;

/**
 * Keeps SessionManager's current and fallback fields in step with the lifecycle of one session.
 */
final class SessionCleanupListener implements SessionListener
{
	final RecordingSession session;
	
	SessionCleanupListener(final RecordingSession session)
	{
		this.session = session;
	}

	@Override
	public void onOpen(final RecordingSession session)
	{
		// nothing to do
	}

	@Override
	public void onClose(final RecordingSession session)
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
	public void onClean(final RecordingSession session)
	{
		// drops the fallback session from the registry
		SessionManager.sessionsById.remove(SessionManager.fallbackSession.getId());
	}

	@Override
	public void onRecordingStarted(final RecordingSession session)
	{
		// nothing to do
	}

	@Override
	public void onRecordingStopped(final RecordingSession session)
	{
		// nothing to do
	}
	
	@Override
	public void onUpdate(final RecordingSession session)
	{
		// nothing to do
	}
};
