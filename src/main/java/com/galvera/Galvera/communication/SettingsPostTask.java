/*
 * Runs on the main looper after SettingsLoader: it builds the request body from SettingsManager
 * and POSTs it as JSON to the configured API URL plus android/settings, with
 * SettingsResponseHandler receiving the outcome.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.Config;

import org.json.JSONObject;

final class SettingsPostTask implements Runnable {

	@Override
	public void run() {
		JSONObject postData = SettingsManager.buildSettingsRequest();

		HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraAPIURLKey") + "android/settings", postData,
				new SettingsResponseHandler(this)
		);

	}

}
