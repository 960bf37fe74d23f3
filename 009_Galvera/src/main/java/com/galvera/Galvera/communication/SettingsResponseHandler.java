package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.api.ResponseListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.storage.CacheFiles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsResponseHandler implements ResponseListener {
	final SettingsPostTask owner;

	SettingsResponseHandler(SettingsPostTask owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress(long progress) {

	}

	@Override
	public void onFailure(Exception e) {
		// retryCount starts at 0 and the handler gives up only once it is above 4. That means 5
		// retries 5 seconds apart, 6 attempts in all, before listeners are told of the failure.
		if (SettingsManager.retryCount > 4) {
			GalveraLog.info(new StringBuilder("Giving up loading settings after ").append(SettingsManager.retryCount).append(" tries").toString());
			Iterator i = SettingsManager.listeners.iterator();

			while (i.hasNext()) {
				SettingsObserver listener = (SettingsObserver) i.next();
				listener.onSettingsFailed();
			}

			Iterator j = SettingsManager.pendingListeners.iterator();

			while (j.hasNext()) {
				SettingsObserver listener = (SettingsObserver) j.next();
				listener.onSettingsFailed();
			}

			// Pending listeners hear the failure once and are removed; regular listeners stay.
			SettingsManager.pendingListeners.clear();
		} else {
			SettingsManager.retryCount++;
			GalveraLog.info("Failed to load settings from server, retry in 5 seconds");
			new Timer().schedule(new SettingsRetryTask(this), 5000);
		}

	}

	@Override
	public void onSuccess(Object object) {
		JSONObject response = (JSONObject) object;
		SettingsManager.settingsLoaded = true;

		ArrayList keys = new ArrayList();

		Iterator i = response.keys();

		while (i.hasNext()) {
			String key = (String) i.next();
			try {
				if (SettingsManager.settings != null && SettingsManager.settings.has(key)) {
					if (SettingsManager.settings.get(key).equals(response.get(key))) {
						continue;
					}
				}

				keys.add(key);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// The response replaces the settings as a whole, so keys it lacks are dropped. It is then
		// saved as settings.json for the next launch.
		SettingsManager.settings = response;
		SettingsManager.logDebugMessages(SettingsManager.settings);

		CacheFiles.writeTextFile(SettingsManager.getSettingsFilePath(), SettingsManager.settings.toString());

		keys.toArray(new String[keys.size()]);

		Iterator j = SettingsManager.listeners.iterator();
		while (j.hasNext()) {
			SettingsObserver listener = (SettingsObserver) j.next();

			listener.onSettingsUpdated();

		}

		Iterator k = SettingsManager.pendingListeners.iterator();

		while (k.hasNext()) {
			SettingsObserver listener = (SettingsObserver) k.next();
			listener.onSettingsUpdated();
		}
		// Pending listeners are notified once and removed; regular listeners get every later
		// update.
		SettingsManager.pendingListeners.clear();

	}
}
