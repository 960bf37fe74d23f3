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

	final GalveraCore galvera;

	DeviceSettingsListener(GalveraCore galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onSettingsUpdated() {
		// An empty settings set changes nothing, so state and callbacks stay as they were.
		if (DeviceSettings.isEmpty()) {
			return;
		}

		if (DeviceSettings.isEnabled("recording-enabled")) {
			GalveraCore.initRecording();
		} else {
			GalveraLog.debug("Device settings updated from server, recording support disabled.");

			// The INITIALIZED check runs before the LOADED one, so an initialized runtime has
			// recording torn down before it is marked DISABLED.
			if (DeviceInfo.state == RuntimeState.INITIALIZED) {
				galvera.disableRecording();
				DeviceInfo.state = RuntimeState.DISABLED;
			}

			if (DeviceInfo.state == RuntimeState.LOADED) {
				DeviceInfo.state = RuntimeState.DISABLED;
			}
		}

		// Also covers a state that was already DISABLED before this update, so listeners get the
		// notice on every disabling update.
		if (DeviceInfo.state == RuntimeState.DISABLED) {
			GalveraActivityCallbacks.deliverOrQueue(0);
		}
	}

	@Override
	public final void onCachedSettingsLoaded() {
		if (DeviceSettings.isEmpty()) {
			return;
		}

		if (DeviceSettings.isEnabled("recording-enabled")) {
			GalveraCore.initRecording();
			return;
		}

		// A cached disable does not change state; only the server update or onSettingsDisabled can
		// move it to DISABLED.
		GalveraLog.debug("Cached device settings disable recording support, checking current status from server");
	}

	@Override
	public final void onSettingsDisabled() {
		if (DeviceSettings.isEmpty()) {
			return;
		}

		// An INITIALIZED state is left as is here, unlike onSettingsUpdated, which tears recording
		// down first.
		if (DeviceInfo.state == RuntimeState.LOADED) {
			DeviceInfo.state = RuntimeState.DISABLED;
		}

		if (DeviceInfo.state == RuntimeState.DISABLED) {
			GalveraActivityCallbacks.deliverOrQueue(0);
		}
	}
}
