package com.galvera.Galvera.facecam;

import com.galvera.Galvera.communication.ApiContext;
import com.galvera.Galvera.communication.EventType;

/**
 * Posts 1 or 0 depending on whether native face cam support was found.
 */
final class PermissionNotifier implements Runnable {
	final ReadyCheckRunnable checkTask;

	PermissionNotifier(ReadyCheckRunnable checkTask) {
		this.checkTask = checkTask;
	}

	@Override
	public final void run() {
		ApiContext.postEvent(EventType.FACECAM_RECORDING_PERMISSION, new Integer(checkTask.faceCam.nativeSupported ? 1 : 0));
	}
}
