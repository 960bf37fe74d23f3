package com.galvera.Galvera.session;

/**
 * Events of a session's lifecycle, delivered to listeners registered through SessionManager.
 */
public interface SessionListener
{
	public void onOpen(RecordingSession session);
	public void onClose(RecordingSession session);
	public void onUpdate(RecordingSession session);
	public void onClean(RecordingSession session);
	public void onRecordingStarted(RecordingSession session);
	public void onRecordingStopped(RecordingSession session);
}
