/*
 * Runnable that stopRecording posts to the UI thread; it calls stopRecorder on its FaceCam.
 */
package com.galvera.Galvera.facecam;

final class StopRecordingRunnable implements Runnable {
	final FaceCam faceCam;

	StopRecordingRunnable(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		faceCam.stopRecorder();
	}
}
