package com.galvera.Galvera;

import com.galvera.Galvera.communication.EventQueue;
import com.galvera.Galvera.communication.NotificationCenter;
import com.galvera.Galvera.communication.NotificationType;
import com.galvera.Galvera.events.EventData;
import com.galvera.Galvera.events.recording.RecordSession;
import com.galvera.Galvera.events.recording.RecordSessionListener;

/**
 * Turns record session callbacks into notifications and queued video events; update and clean
 * callbacks do nothing.
 */
final class RecordSessionEventListener implements RecordSessionListener {
	final GalveraCore host;
	RecordSessionEventListener (GalveraCore host) {
		this.host = host;
	}
	
	@Override
    public void onUpdate (RecordSession session) {
	}
	@Override
    public void onClean (RecordSession session) {
	}
	@Override
    public void onRecordingStarted(RecordSession session) {
		NotificationCenter.post(NotificationType.RECORDING_STARTED);
	}
	@Override
    public void onRecordingStopped(RecordSession session) {
		NotificationCenter.post(NotificationType.RECORDING_STOPPED);
	}
	@Override
    public void onOpen (RecordSession session) {
		// Open and close go to the same "event/video" queue, and only eventType tells them apart.
		EventData evt = new EventData();
		evt.put("eventType", "recordSessionOpened");
		EventQueue.addEvent("event/video", evt);
	}
	@Override
    public void onClose (RecordSession session) {
		EventData evt = new EventData();
		evt.put("eventType", "recordSessionClosed");
		EventQueue.addEvent("event/video", evt);
	}
}
