/*
 * Reports the edit-session lifecycle to the host app and to the analytics queue. Recording start
 * and stop are dispatched as GalveraEvent values through GalveraActivityCallbacks. Recording
 * start, session open and session close each queue an "event/video" analytics event whose
 * eventType names the step. Session updates and cleanup get no reaction.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionListener;

final class VideoSessionListener implements SessionListener {
	final GalveraSdk sdk;

	VideoSessionListener(GalveraSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onUpdate(EditSession session) {
	}

	@Override
	public void onRecordingStarted(EditSession session) {
		// The app event is dispatched before the analytics session id is renewed, and the id is
		// renewed before the start event is queued.
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STARTED);

		AnalyticsEventQueue.newSessionId();

		AnalyticsEvent eb = new AnalyticsEvent();
		eb.put("eventType", "recordSessionStarted");
		AnalyticsEventQueue.queueEvent("event/video", eb);
	}

	@Override
	public void onRecordingStopped(EditSession session) {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.RECORDING_STOPPED);
	}

	@Override
	public void onOpen(EditSession session) {
		AnalyticsEvent eb = new AnalyticsEvent();
		eb.put("eventType", "recordSessionOpened");
		AnalyticsEventQueue.queueEvent("event/video", eb);
	}

	@Override
	public void onClose(EditSession session) {
		AnalyticsEvent eb = new AnalyticsEvent();
		eb.put("eventType", "recordSessionClosed");
		AnalyticsEventQueue.queueEvent("event/video", eb);
	}

	@Override
	public void onClean(EditSession session) {
	}
}
