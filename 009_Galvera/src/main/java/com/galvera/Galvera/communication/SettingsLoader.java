/*
 * Runs on the thread started by SettingsManager.startLoader. It restores the failsafe counter,
 * pushes cached native keys to the bridge, and registers a SettingsManager as key change listener.
 * It then loads the saved settings file and notifies listeners. Finally it posts the server
 * request to the main looper and clears loaderThread.
 */
package com.galvera.Galvera.communication;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.storage.CacheFiles;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsLoader implements Runnable {

	@Override
	public void run() {
		String failsafeJson = CacheFiles.readTextFile(SettingsManager.getFailsafeFilePath(), true);

		if (failsafeJson != null) {
			try {
				SettingsManager.failsafeSettings = new JSONObject(failsafeJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Read after failsafeSettings is replaced, so this reflects failsafe.json. With a missing
		// or malformed file it comes from the previous object, which starts empty, giving 0.
		SettingsManager.failsafeLevel = SettingsManager.getFailsafeCount();

		SettingsManager.loadCache();

		if (!SettingsManager.isSettingsDisabled()) {
			Encoder.init();
		}

		GalveraNativeBridge.addKeyChangeListener(new SettingsManager((byte) 0));

		String filePath = SettingsManager.getSettingsFilePath();

		CacheFiles.deleteStaleFile(filePath);
		String jsonFile = CacheFiles.readTextFile(filePath, true);

		if (jsonFile != null) {

			try {
				// Set before parsing, so it stays true even when the JSON below turns out to be
				// malformed and no listener is notified.
				SettingsManager.settingsLoaded = true;
				SettingsManager.settings = new JSONObject(jsonFile);
				SettingsManager.logDebugMessages(SettingsManager.settings);

				SettingsManager.notifyListenersLoaded();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// The server request goes through the main looper only after any cached settings have been
		// delivered above, and it is posted even when no settings file existed.
		new Handler(Looper.getMainLooper()).post(new SettingsPostTask());
		SettingsManager.loaderThread = null;
	}

}
