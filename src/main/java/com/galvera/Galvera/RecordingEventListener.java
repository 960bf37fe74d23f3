/*
 * Bridges edit-session lifecycle callbacks to app events and analytics. Start and stop dispatch
 * RECORDING_STARTED and RECORDING_STOPPED; start, open and close each queue an "event/video"
 * analytics event with their own eventType. Update and clean are accepted and ignored.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionListener;

final class RecordingEventListener implements SessionListener {
	final Object galvera;

	RecordingEventListener(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onRecordingStarted(EditSession recording) {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STARTED);

		// newSessionId is called before the start event is created and queued, so that event is
		// built after the analytics session id changes.
		AnalyticsEventQueue.newSessionId();
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("eventType", "recordSessionStarted");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	@Override
	public final void onRecordingStopped(EditSession recording) {
		// Stopping only dispatches the app event; no analytics event is queued for it.
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STOPPED);
	}

	@Override
	public final void onOpen(EditSession recording) {
		AnalyticsEvent event = new AnalyticsEvent();
		// The open and close events carry only their eventType and no data from the session passed
		// in.
		event.put("eventType", "recordSessionOpened");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	@Override
	public final void onClose(EditSession recording) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("eventType", "recordSessionClosed");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	@Override
	public final void onUpdate(EditSession recording) {
	}

	@Override
	public final void onClean(EditSession recording) {
	}
}
