/*
 * Dispatches FACECAM_RECORDING_PERMISSION with 1 when the FaceCam's ready flag is set and 0
 * otherwise; ReadyCheckRunnable posts it to the UI thread.
 */
package com.galvera.Galvera.facecam;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;

final class PermissionNotifier implements Runnable {
	final ReadyCheckRunnable checkTask;

	PermissionNotifier(ReadyCheckRunnable checkTask) {
		this.checkTask = checkTask;
	}

	@Override
	public final void run() {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_RECORDING_PERMISSION, new Integer(checkTask.faceCam.ready ? 1 : 0));
	}
}
