package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.config.MainHandler;

import org.json.JSONObject;

/**
 * Posted to the main looper by the loader. It sends the device report to "android/settings" under
 * the configured API URL.
 */
final class SettingsPostTask implements Runnable {

	@Override
	public void run() {
		JSONObject postData = SettingsManager.buildDeviceReport();

		ApiClient.request(HttpMethod.POST, MainHandler.getConfigValue("kGalveraAPIURLKey") + "android/settings", postData,
				new SettingsResponseHandler(this)
		);

	}

}
