/*
 * Background check started by checkRecordingSupport. It waits for the SDK to reach INITIALIZED,
 * then for native recording readiness, sets the FaceCam ready flag and posts PermissionNotifier to
 * the UI thread.
 */
package com.galvera.Galvera.facecam;

import android.os.SystemClock;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;

/**
 * Polls about once a second for up to 10 s, first for core initialisation and then for native
 * readiness. A false ready is left unchanged on timeout.
 */
final class ReadyCheckRunnable implements Runnable {
	final FaceCam faceCam;

	ReadyCheckRunnable(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		float start = SystemClock.uptimeMillis();
		// An already initialized SDK skips the wait; an interrupted sleep ends polling early and
		// falls through with the last result.
		boolean ready = DeviceInfo.sdkState == RuntimeState.INITIALIZED;
		try {
			while (!ready && SystemClock.uptimeMillis() - start < 10000) {
				Thread.sleep(1000);
				ready = DeviceInfo.sdkState == RuntimeState.INITIALIZED;
			}
		} catch (Exception e) {
		}
		if (ready) {
			float recordingStart = SystemClock.uptimeMillis();
			boolean supportsRecording = GalveraNativeBridge.isReadyForRecording();
			// The second wait and the ready update run only when FaceCam.canRecordAudio() is true.
			if (FaceCam.canRecordAudio()) {
				try {
					while (!supportsRecording && SystemClock.uptimeMillis() - recordingStart < 10000) {
						Thread.sleep(1000);
						supportsRecording = GalveraNativeBridge.isReadyForRecording();
					}
				} catch (Exception e) {
				}
				// The flag comes from the native query even when the recording wait timed out.
				faceCam.ready = GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported");
			}
		}
		// Reached after both waits regardless of their result, so the event is posted either way.
		GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new PermissionNotifier(this));
	}
}
