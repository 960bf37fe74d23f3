/*
 * Runnable that stopCapture posts to the UI thread; it calls stopSession on its FaceCam.
 */
package com.galvera.Galvera.facecam;

final class StopSessionRunnable implements Runnable {
	final FaceCam faceCam;

	StopSessionRunnable(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		faceCam.stopSession();
	}
}
