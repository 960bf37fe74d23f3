/*
 * Receives the outcome of the settings POST. On success it replaces DeviceSettings.settings with
 * the response, logs its debug lines and saves it. It then tells both listener lists, clearing the
 * one-shot list. On failure it retries after 5 seconds, and once the retry count passes 4 it
 * reports failure to both lists.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.FileStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsResponseHandler implements ApiCallback {
	final SettingsPostTask owner;

	SettingsResponseHandler(SettingsPostTask owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress(long progress) {

	}

	@Override
	public void onFailure(Exception e) {
		// Each retry raises the count by one. Once it is above 4, the next failure gives up
		// instead of scheduling another retry.
		if (DeviceSettings.retryCount > 4) {
			GalveraLog.info(new StringBuilder("Giving up loading settings after ").append(DeviceSettings.retryCount).append(" tries").toString());
			Iterator i = DeviceSettings.listeners.iterator();

			while (i.hasNext()) {
				SettingsListener listener = (SettingsListener) i.next();
				listener.onSettingsFailed();
			}

			Iterator j = DeviceSettings.oneShotListeners.iterator();

			while (j.hasNext()) {
				SettingsListener listener = (SettingsListener) j.next();
				listener.onSettingsFailed();
			}

			DeviceSettings.oneShotListeners.clear();
		} else {
			DeviceSettings.retryCount++;
			GalveraLog.info("Failed to load settings from server, retry in 5 seconds");
			// A new Timer per retry runs SettingsRetryTask once after 5000 ms.
			new Timer().schedule(new SettingsRetryTask(new SettingsLoadCallback()), 5000);
		}

	}

	@Override
	public void onSuccess(Object object) {
		JSONObject response = (JSONObject) object;
		DeviceSettings.settingsLoaded = true;

		// Gathers response keys that are new or whose value differs from the previous settings.
		ArrayList keys = new ArrayList();

		Iterator i = response.keys();

		while (i.hasNext()) {
			String key = (String) i.next();
			try {
				if (DeviceSettings.settings != null && DeviceSettings.settings.has(key)) {
					// Nested JSONObject and JSONArray values compare by identity, so they always
					// count as changed.
					if (DeviceSettings.settings.get(key).equals(response.get(key))) {
						continue;
					}
				}

				keys.add(key);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// The whole response replaces the old settings, so keys absent from it are dropped.
		DeviceSettings.settings = response;
		DeviceSettings.logDebugMessages(DeviceSettings.settings);

		FileStorage.writeText(DeviceSettings.getSettingsPath(), DeviceSettings.settings.toString());

		keys.toArray(new String[keys.size()]);

		Iterator j = DeviceSettings.listeners.iterator();
		while (j.hasNext()) {
			SettingsListener listener = (SettingsListener) j.next();

			listener.onSettingsUpdated();

		}

		Iterator k = DeviceSettings.oneShotListeners.iterator();

		while (k.hasNext()) {
			SettingsListener listener = (SettingsListener) k.next();
			listener.onSettingsUpdated();
		}
		// Cleared after notification, as in the failure path, so each one-shot listener hears a
		// single outcome.
		DeviceSettings.oneShotListeners.clear();

	}
}
