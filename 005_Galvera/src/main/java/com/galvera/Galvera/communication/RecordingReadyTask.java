package com.galvera.Galvera.communication;

final class RecordingReadyTask implements Runnable {
	public void run() {
		// Reads recordingReadyId when the task runs, not when it was posted.
		GalveraActivityTracker.dispatchEvent(GalveraEvent.READY_FOR_RECORDING, GalveraNativeBridge.recordingReadyId);
	}
}
