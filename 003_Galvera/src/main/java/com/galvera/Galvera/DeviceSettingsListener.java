/*
 * Applies device settings, from the server or a cache, to the encoder settings and the SDK load
 * state. Each callback first returns if the server query is disabled, then refreshes
 * EncoderSettings. When recording is allowed it calls GalveraSdk.initNative. When it is not, a
 * LOADED or INITIALIZED state drops to DISABLED, with recording stopped first if it was
 * initialized. Status 0 is then reported through ActivityProvider whenever the state ends up
 * DISABLED.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.communication.NativeSettings;
import com.galvera.Galvera.communication.SettingsCallback;
import com.galvera.Galvera.config.LoadState;
import com.galvera.Galvera.config.SdkState;
import com.galvera.Galvera.encoding.EncoderSettings;
import com.galvera.Galvera.util.GalveraLog;

/**
 * Reacts to device settings updates and enables or disables native recording accordingly.
 */
final class DeviceSettingsListener implements SettingsCallback {
	final GalveraSdk outerSdk;

	DeviceSettingsListener(GalveraSdk outerSdk) {
		this.outerSdk = outerSdk;
	}

	@Override
	public void onSettingsUpdated(String[] whatChanged) {
		if (NativeSettings.isServerQueryDisabled()) {
			return;
		}
		
		// An update that names no changed settings does nothing, not even the encoder refresh.
		if (whatChanged.length == 0) {
			return;
		}
		
		EncoderSettings.update();
		
		if (NativeSettings.isRecordingEnabled()) {
			GalveraSdk.initNative();
		} else {
			GalveraLog.info("Device settings updated from server, recording support disabled.");
			
			// Recording is stopped before the state changes. After this block the LOADED check
			// below no longer matches, so each state moves to DISABLED at most once per call.
			if (SdkState.loadState == LoadState.INITIALIZED) {
				outerSdk.stopRecording();
				SdkState.loadState = LoadState.DISABLED;
			}
			
			if (SdkState.loadState == LoadState.LOADED) {
				SdkState.loadState = LoadState.DISABLED;
			}
		}
		
		// This also fires when the state was already DISABLED before the update, so status 0 can
		// be reported on every such update.
		if (SdkState.loadState == LoadState.DISABLED) {
			ActivityProvider.notifyStatus(0);
		}
	}

	@Override
	public void onCachedSettings() {
		if (NativeSettings.isServerQueryDisabled()) {
			return;
		}
		
		EncoderSettings.update();
		
		if (NativeSettings.isRecordingEnabled()) {
			GalveraSdk.initNative();
		} else {
			// Cached settings that disable recording leave the state unchanged; in this class only
			// onSettingsUpdated and onSettingsDisabled move it to DISABLED.
			GalveraLog.info("Cached device settings disable recording support, checking current status from server");
		}
	}

	@Override
	public void onSettingsDisabled() {
		if (NativeSettings.isServerQueryDisabled()) {
			return;
		}
		
		EncoderSettings.update();
		
		// Only LOADED moves to DISABLED here; an INITIALIZED state is left as it is and recording
		// is not stopped.
		if (SdkState.loadState == LoadState.LOADED) {
			SdkState.loadState = LoadState.DISABLED;
		}
		
		if (SdkState.loadState == LoadState.DISABLED) {
			ActivityProvider.notifyStatus(0);
		}
	}
}
