package com.galvera.Galvera.facecam;

import com.galvera.Galvera.communication.ApiContext;
import com.galvera.Galvera.communication.EventType;

/**
 * Posts the session-started event on the UI thread, after the native session has started.
 */
final class SessionStartedNotifier implements Runnable {
	final FaceCam faceCam;

	SessionStartedNotifier(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		ApiContext.postEvent(EventType.FACECAM_SESSION_STARTED, new Object[0]);
	}
}
