/*
 * Reacts to edit-session lifecycle callbacks. Recording start and stop are passed on as
 * GalveraEvents through GalveraActivityCallbacks. Opening and closing a session each queue an
 * analytics event under "event/video" with type recordSessionOpened or recordSessionClosed. The
 * update and clean callbacks do nothing.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionListener;

final class RecordSessionEventListener implements SessionListener {
	final GalveraCore host;
	RecordSessionEventListener (GalveraCore host) {
		this.host = host;
	}
	
	@Override
    public void onUpdate (EditSession session) {
	}
	@Override
    public void onClean (EditSession session) {
	}
	@Override
    public void onRecordingStarted(EditSession session) {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STARTED);
	}
	@Override
    public void onRecordingStopped(EditSession session) {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STOPPED);
	}
	@Override
    public void onOpen (EditSession session) {
		// The analytics event carries only eventType; nothing from the session is copied in.
		AnalyticsEvent evt = new AnalyticsEvent();
		evt.put("eventType", "recordSessionOpened");
		AnalyticsEventQueue.queueEvent("event/video", evt);
	}
	@Override
    public void onClose (EditSession session) {
		AnalyticsEvent evt = new AnalyticsEvent();
		evt.put("eventType", "recordSessionClosed");
		AnalyticsEventQueue.queueEvent("event/video", evt);
	}
}
