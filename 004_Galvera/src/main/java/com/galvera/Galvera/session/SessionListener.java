/*
 * Callbacks an EditSession's listeners receive when it opens, closes, updates, is cleaned, or
 * starts or stops recording.
 */
package com.galvera.Galvera.session;

public interface SessionListener
{
	public void onOpen(EditSession session);
	public void onClose(EditSession session);
	public void onUpdate(EditSession session);
	public void onClean(EditSession session);
	public void onRecordingStarted(EditSession session);
	public void onRecordingStopped(EditSession session);
}
