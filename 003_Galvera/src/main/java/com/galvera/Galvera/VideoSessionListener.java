package com.galvera.Galvera;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.communication.EventSender;
import com.galvera.Galvera.communication.ListenerEvent;
import com.galvera.Galvera.core.EventBuilder;
import com.galvera.Galvera.core.session.Session;
import com.galvera.Galvera.core.session.VideoListener;

/**
 * Forwards session lifecycle to the app listener and sends events under "event/video". onUpdate
 * and onClean do nothing.
 */
final class VideoSessionListener implements VideoListener {
	final GalveraSdk sdk;

	VideoSessionListener(GalveraSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onUpdate(Session session) {
	}

	@Override
	public void onRecordingStarted(Session session) {
		// The app listener is notified first, then earlier queued events are flushed before the
		// start event is sent.
		ActivityProvider.dispatch(ListenerEvent.RECORDING_STARTED);

		EventSender.flush();

		EventBuilder eb = new EventBuilder();
		eb.put("eventType", "recordSessionStarted");
		EventSender.send("event/video", eb);
	}

	@Override
	public void onRecordingStopped(Session session) {
		ActivityProvider.dispatch(ListenerEvent.RECORDING_STOPPED);
	}

	@Override
	public void onOpen(Session session) {
		EventBuilder eb = new EventBuilder();
		eb.put("eventType", "recordSessionOpened");
		EventSender.send("event/video", eb);
	}

	@Override
	public void onClose(Session session) {
		EventBuilder eb = new EventBuilder();
		eb.put("eventType", "recordSessionClosed");
		EventSender.send("event/video", eb);
	}

	@Override
	public void onClean(Session session) {
	}
}
