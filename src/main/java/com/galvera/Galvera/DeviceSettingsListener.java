package com.galvera.Galvera;

import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.SettingsListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;

/**
 * Reacts to device settings from the server or cache; the "recording-enabled" flag decides whether
 * recording is set up or the runtime state moves to DISABLED.
 */
final class DeviceSettingsListener implements SettingsListener {

	final Object galvera;

	DeviceSettingsListener(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onSettingsUpdated() {
		// With the server query disabled the recorder was set up at load already, so state and
		// callbacks stay as they were.
		if (DeviceSettings.isDisabled()) {
			return;
		}

		if (DeviceSettings.isFlagEnabled("recording-enabled")) {
			GalveraCore.initNativeRecorder();
		} else {
			GalveraLog.debug("Device settings updated from server, recording support disabled.");

			// The INITIALIZED check runs before the LOADED one, so an initialized runtime has
			// recording torn down before it is marked DISABLED.
			if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
				Galvera.stopRecording();
				DeviceInfo.sdkState = RuntimeState.DISABLED;
			}

			if (DeviceInfo.sdkState == RuntimeState.LOADED) {
				DeviceInfo.sdkState = RuntimeState.DISABLED;
			}
		}

		// Also covers a state that was already DISABLED before this update, so listeners get the
		// notice on every disabling update.
		if (DeviceInfo.sdkState == RuntimeState.DISABLED) {
			GalveraActivityCallbacks.deliverOrQueue(0);
		}
	}

	@Override
	public final void onSettingsLoaded() {
		if (DeviceSettings.isDisabled()) {
			return;
		}

		if (DeviceSettings.isFlagEnabled("recording-enabled")) {
			GalveraCore.initNativeRecorder();
			return;
		}

		// A cached disable does not change state; only the server update or onSettingsFailed can
		// move it to DISABLED.
		GalveraLog.debug("Cached device settings disable recording support, checking current status from server");
	}

	@Override
	public final void onSettingsFailed() {
		if (DeviceSettings.isDisabled()) {
			return;
		}

		// An INITIALIZED state is left as is here, unlike onSettingsUpdated, which tears recording
		// down first.
		if (DeviceInfo.sdkState == RuntimeState.LOADED) {
			DeviceInfo.sdkState = RuntimeState.DISABLED;
		}

		if (DeviceInfo.sdkState == RuntimeState.DISABLED) {
			GalveraActivityCallbacks.deliverOrQueue(0);
		}
	}
}
