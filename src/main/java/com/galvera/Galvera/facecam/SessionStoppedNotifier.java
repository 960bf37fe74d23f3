/*
 * Runnable that releaseCamera posts to the UI thread to dispatch FACECAM_SESSION_STOPPED with no
 * arguments.
 */
package com.galvera.Galvera.facecam;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;

final class SessionStoppedNotifier implements Runnable {
	final FaceCam faceCam;

	SessionStoppedNotifier(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_SESSION_STOPPED, new Object[0]);
	}
}
