package com.galvera.Galvera;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.EventType;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.session.RecordingSession;
import com.galvera.Galvera.data.session.SessionListener;

/**
 * Turns recording session lifecycle callbacks into activity events and "event/video" analytics
 * events.
 */
final class RecordingEventListener implements SessionListener {
	final GalveraCore galvera;

	RecordingEventListener(GalveraCore galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onRecordingStarted(RecordingSession recording) {
		GalveraActivityCallbacks.dispatchEvent(EventType.RECORDING_STARTED);

		// A new analytics session id is made before the start event is queued, so that event and
		// later ones carry the new id.
		AnalyticsEventQueue.newSessionId();
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("eventType", "recordSessionStarted");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	@Override
	public final void onRecordingStopped(RecordingSession recording) {
		GalveraActivityCallbacks.dispatchEvent(EventType.RECORDING_STOPPED);
	}

	@Override
	public final void onOpen(RecordingSession recording) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("eventType", "recordSessionOpened");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	@Override
	public final void onClose(RecordingSession recording) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("eventType", "recordSessionClosed");
		AnalyticsEventQueue.queueEvent("event/video", event);
	}

	/**
	 * Update and clean callbacks are intentionally left without any effect.
	 */
	@Override
	public final void onUpdate(RecordingSession recording) {
	}

	@Override
	public final void onClean(RecordingSession recording) {
	}
}
