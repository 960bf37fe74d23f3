/*
 * Keeps the settings returned by a server, a small disk cache of selected device keys, and the
 * listeners waiting on both. load restores cached keys from cache.json into GalveraNativeBridge,
 * registers an instance to hear later key changes, and reads any settings.json saved earlier,
 * notifying listeners. It then always posts a device payload through sendSettings. The notify
 * methods share the static settings and listener lists: each calls every regular listener and then
 * every deferred one, and clears only the deferred list.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.FileStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class GalveraSettings implements KeyChangeListener {
	/**
	 * These listeners stay registered across notifications, and duplicates aren't filtered, so a
	 * listener added twice is called twice.
	 */
	static ArrayList listeners = new ArrayList();
	/**
	 * Emptied after each notification, so a listener here hears only one outcome.
	 */
	static ArrayList deferredListeners = new ArrayList();
	static boolean loaded = false;
	/**
	 * Starts empty, so the getters return false or null until settings are parsed.
	 */
	static JSONObject settings = new JSONObject();
	static int revision = 0;

	private static HashMap cachedValues = null;
	/**
	 * Only these keys are cached to disk, restored on load and copied into the payload.
	 */
	private static String[] allowedKeys = {
		"package_name",
		"clientId", 
		"GL_VENDOR",
		"GL_VERSION",
		"GL_EXTENSIONS",
		"EGL_VENDOR",
		"EGL_VERSION",
		"EGL_CLIENT_APIS",
		"EGL_EXTENSIONS"
	};

	private GalveraSettings() {}

	static String getSettingsFilePath() {
		return FileStorage.getCacheDir() + "/settings.json";
	}

	private static String getCacheFilePath() {
		return FileStorage.getCacheDir() + "/cache.json";
	}

	public static boolean isDisabled() {
		// Settings count as disabled when a marker file exists named like the settings file plus
		// ".disable", e.g. settings.json.disable in the cache directory.
		return FileStorage.exists(getSettingsFilePath() + ".disable");
	}

	private static boolean isAllowedKey(String key) {
		for (String allowed: GalveraSettings.allowedKeys) {
			if (allowed != null && allowed.equals(key))
				return true;
		}

		return false;
	}

	/**
	 * Values for allowed keys collect in memory and are written to cache.json only when clientId
	 * or EGL_EXTENSIONS changes, so other keys are saved together with one of those.
	 */
	public void onKeyChanged(String key, Object value) {
		if (cachedValues == null) {
			cachedValues = new HashMap();
		}
		
		// Send all required values at once as a cache
		if (isAllowedKey("package_name") && cachedValues != null && !cachedValues.containsKey(key)) {
			String packageName = GalveraNativeBridge.getString("package_name", "");
			if (packageName != null && packageName.length() > 0)
				cachedValues.put("package_name", packageName);
		}

		if (key != null && GalveraSettings.isAllowedKey(key) && cachedValues != null) {
			cachedValues.put(key, value);

			if (key.equals("clientId") || key.equals("EGL_EXTENSIONS")) {
				FileStorage.exists(getCacheFilePath());
				JSONObject _storedCache = null;
				try {
					// If the map can't become JSON, or the text is empty, nothing is written and
					// the earlier cache file stays.
					_storedCache = new JSONObject(cachedValues);
				} catch (Exception e) {
					_storedCache = null;
				}
				
				if (_storedCache != null) {
					String jsonString = _storedCache.toString();
					if (jsonString != null && jsonString.length() > 0)
						FileStorage.writeText(getCacheFilePath(), jsonString);
				}
			}
		}
	}

	private static void logDebugMessages(JSONObject sObject) {
		if (sObject == null)
			return;

		String debugValue = "";
		try {
			// A missing "debug" entry leaves the empty string, so nothing is logged. A value of
			// "a\nb" logs two lines under the tag GalveraServer.
			debugValue = sObject.getString("debug");
		} catch (JSONException e) {}

		if (debugValue.length() > 0) {
			for (String line: debugValue.split("\\n"))
				Log.d("GalveraServer", line);
		}
	}

	private static JSONObject buildSettingsPayload() {
		java.util.Map params = new HashMap();
		params.put("debug", true);
		params.put("ro.bootloader", Build.BOOTLOADER);
		params.put("ro.build.date.utc", Build.TIME);
		params.put("ro.build.display.id", Build.DISPLAY);
		params.put("ro.build.fingerprint", Build.FINGERPRINT);
		params.put("ro.build.host", Build.HOST);
		params.put("ro.build.id", Build.ID);
		params.put("ro.build.tags", Build.TAGS);
		params.put("ro.build.type", Build.TYPE);
		params.put("ro.build.user", Build.USER);
		params.put("ro.build.version.codename", Build.VERSION.CODENAME);
		params.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
		params.put("ro.build.version.release", Build.VERSION.RELEASE);
		params.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
		params.put("ro.hardware", Build.HARDWARE);
		params.put("ro.product.board", Build.BOARD);
		params.put("ro.product.brand", Build.BRAND);
		params.put("ro.product.cpu.abi", Build.CPU_ABI);
		params.put("ro.product.cpu.abi2", Build.CPU_ABI2);
		params.put("ro.product.device", Build.DEVICE);
		params.put("ro.product.manufacturer", Build.MANUFACTURER);
		params.put("ro.product.model", Build.MODEL);
		params.put("ro.product.name", Build.PRODUCT);
		params.put("ro_serialno", Build.SERIAL);
		params.put("build", "1041");

		JSONObject sObject = (JSONObject)Utils.toJson(params);
		java.util.Map cachedProperties = GalveraNativeBridge.getMap();
		
		// Add encoder pairs
		for (String key: new String[] { "encoder-avc", "encoder-mpeg4", "encoder-aac" }) {
			// Encoder entries hold JSON array text. Text that fails to parse is skipped, and that
			// key is left out.
			try {
				if (cachedProperties.containsKey(key))
					sObject.put(key, new JSONArray((String)cachedProperties.get(key)));
			} catch (JSONException e) {
			}
		}
		
		// Add final properties
		for (String key: allowedKeys) {
			try {
				// Keys the bridge map lacks are left out of the payload rather than sent as null.
				if (cachedProperties.containsKey(key))
					sObject.put(key, Utils.toJson(cachedProperties.get(key)));
			} catch (JSONException e) {
			}
		}
		
		return sObject;
	}

	static void sendSettings() {
		JSONObject sObject = buildSettingsPayload();

		// Posts to the configured API base URL with api/android/settings appended;
		// SettingsLoadCallback receives the response.
		HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraAppAPIURLKey") + "api/android/settings", sObject, new SettingsLoadCallback());
	}

	private static void flushListeners() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsLoaded();
		}
		
		iterator = deferredListeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsLoaded();
		}
		
		deferredListeners.clear();
	}

	public static void load() {
		// Restore values cached on a previous run
		JSONObject cachedValuesObject = null;
		if (FileStorage.exists(getCacheFilePath())) {
			try {
				cachedValuesObject = new JSONObject(FileStorage.readText(getCacheFilePath(), false));
			} catch (Exception e) {
				cachedValuesObject = null;
			}
			
			if (cachedValuesObject != null) {
				for (String key: allowedKeys) {
					if (cachedValuesObject.has(key)) {
						try {
							// Restored values go back into the bridge, and clientId is also copied
							// to ClientConfig. A key whose value can't be read is skipped.
							GalveraNativeBridge.setObject(key, cachedValuesObject.get(key));
							if (key.equals("clientId")) {
								ClientConfig.clientId = cachedValuesObject.getString(key);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// This is registered only after the restore loop, so the setObject calls above happen
		// before it listens.
		GalveraNativeBridge.addKeyChangeListener(new GalveraSettings());

		String fileString = FileStorage.readText(getSettingsFilePath(), true);
		// Without a saved settings file, no listener is notified here, but sendSettings still
		// runs.
		if (fileString != null) {
			try {
				loaded = true;
				settings = new JSONObject(fileString);
				logDebugMessages(settings);
				flushListeners();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		sendSettings();
	}

	public static void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	private static boolean getSettingBoolean(String key) {
		// Missing keys and non-boolean values both give false.
		if (settings.has(key)) {
			try {
				return settings.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	private static JSONObject getSettingObject(String key) {
		// Missing keys and values that aren't JSON objects both give null.
		if (settings.has(key)) {
			try {
				return settings.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static boolean getBooleanSetting(String key) {
		return getSettingBoolean(key);
	}

	public static JSONObject getObjectSetting(String key) {
		return getSettingObject(key);
	}

	static boolean markLoaded() {
		loaded = true;
		return true;
	}

	static void logServerDebug(JSONObject sObject) {
		logDebugMessages(sObject);
	}

	static void saveSettings() {
		// Writes the current settings where load reads them on the next start.
		FileStorage.writeText(getSettingsFilePath(), settings.toString());
	}

	static void notifySettingsReceived() {
		// Regular listeners are called first, then deferred ones, which are then dropped;
		// notifySettingsFailed follows the same order.
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsUpdated();
		}
		
		iterator = deferredListeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsUpdated();
		}
		
		deferredListeners.clear();
	}

	static void notifySettingsFailed() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsFailed();
		}
		
		iterator = deferredListeners.iterator();
		while (iterator.hasNext()) {
			SettingsListener listener = (SettingsListener)iterator.next();
			listener.onSettingsFailed();
		}
		
		deferredListeners.clear();
	}
}
