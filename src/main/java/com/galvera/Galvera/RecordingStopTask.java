/*
 * Stops recording when the timer that RecordingStartTask set fires.
 */
package com.galvera.Galvera;

import java.util.TimerTask;

final class RecordingStopTask extends TimerTask {
	final RecordingStartTask startTask;

	RecordingStopTask(RecordingStartTask startTask) {
		this.startTask = startTask;
	}

	@Override
	public void run() {
		Galvera.stopRecording();
	}
}
