/*
 * Runnable that openCameraAndPreview posts to the UI thread to dispatch FACECAM_SESSION_STARTED
 * with no arguments.
 */
package com.galvera.Galvera.facecam;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;

final class SessionStartedNotifier implements Runnable {
	final FaceCam faceCam;

	SessionStartedNotifier(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_SESSION_STARTED, new Object[0]);
	}
}
