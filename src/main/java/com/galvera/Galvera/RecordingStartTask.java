/*
 * Starts recording when its timer fires, then schedules a RecordingStopTask after delaySeconds
 * seconds; autoRecordForSeconds sets that field to the recording length.
 */
package com.galvera.Galvera;

import java.util.Timer;
import java.util.TimerTask;

final class RecordingStartTask extends TimerTask {
	final Object sdk;
	final int delaySeconds;

	RecordingStartTask(Object sdk, int delaySeconds) {
		this.sdk = sdk;
		this.delaySeconds = delaySeconds;
	}

	@Override
	public void run() {
		Galvera.startRecording();
		Timer timer = new Timer();
	    timer.schedule(new RecordingStopTask(this), delaySeconds * 1000);
	}
}
