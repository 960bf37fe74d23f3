package com.galvera.Galvera.communication;

final class RecordingReadyTask implements Runnable {
	public void run() {
		// Reads recordingMode when the task runs, not when it was posted.
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.READY_FOR_RECORDING, GalveraNativeBridge.recordingMode);
	}
}
