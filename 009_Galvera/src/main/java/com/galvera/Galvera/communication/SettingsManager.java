/*
 * Holds static settings state shared by the package: the settings JSON, a failsafe counter
 * persisted in failsafe.json, and two listener lists. SettingsLoader fills this state on a
 * background thread and then posts SettingsPostTask. An instance acts as KeyChangeListener: it
 * copies the listed native keys into overrides and writes them to cache.json, and loadCache
 * replays that file into the native bridge on a later start. isCacheValid decides from the stored
 * build, the OS release and the failsafe level whether cached settings may be used.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.galvera.Galvera.JsonConverter;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.storage.CacheFiles;
import com.galvera.Galvera.storage.SignatureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SettingsManager implements KeyChangeListener {
	static ArrayList listeners = new ArrayList();
	/**
	 * Entries here get one onCachedSettingsLoaded call and are then dropped. Entries in listeners
	 * stay registered.
	 */
	static ArrayList pendingListeners = new ArrayList();
	static boolean settingsLoaded = false;
	static JSONObject settings = new JSONObject();
	static JSONObject failsafeSettings = new JSONObject();
	/**
	 * Snapshot of the failsafe count taken by the loader. isCacheValid refuses cached settings
	 * while it is above 0.
	 */
	static int failsafeLevel = 0;
	static int retryCount = 0;
	/**
	 * Set by startLoader and cleared at the end of SettingsLoader.run, so it is non-null while a
	 * load runs.
	 */
	static Thread loaderThread = null;
	/**
	 * Created on the first put2 call. It holds the native key values that are serialized to
	 * cache.json.
	 */
	private static HashMap overrides = null;
	/**
	 * Only these keys are captured by put2, replayed by loadCache and copied into the device
	 * report.
	 */
	private static String[] nativeKeys = { "package_name", "GL_VENDOR", "GL_VERSION", "GL_EXTENSIONS", "EGL_VENDOR", "EGL_VERSION",
			"EGL_CLIENT_APIS", "EGL_EXTENSIONS" };

	private SettingsManager() {
	}

	// Lets the settings loader create the key change listener instance.
	SettingsManager(byte unused) {
		this();
	}

	static String getSettingsFilePath() {
		return CacheFiles.getAppFilesDir() + "/settings.json";
	}

	private static String getCacheFilePath() {
		return CacheFiles.getAppFilesDir() + "/cache.json";
	}

	static String getFailsafeFilePath() {
		return CacheFiles.getAppFilesDir() + "/failsafe.json";
	}

	public static boolean isSettingsDisabled() {
		String path = CacheFiles.getCacheDir() + "/settings.json.disable";
		return CacheFiles.existsAt(path);
	}

	/**
	 * Exact, case-sensitive match. A null key never matches, because equals(null) is false.
	 */
	private static boolean isNativeKey(String key) {
		for (String nativeKey : nativeKeys) {
			if (nativeKey == null) {
				continue;
			}
			if (nativeKey.equals(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void put2(String key, Object value) {
		if (overrides == null) {
			overrides = new HashMap();
		}
		if (key != null && key.equals("failsafe")) {
			if ((Boolean) value) {
				updateFailsafe(0);
			}
		}

		// package_name is in nativeKeys, so this check passes. Whenever the incoming key is not
		// yet stored, the bridge's package name is refreshed into overrides.
		if (this.isNativeKey("package_name") && overrides != null && !overrides.containsKey(key)) {
			String packageName = GalveraNativeBridge.getString("package_name", "");
			if (packageName != null && packageName.length() > 0) {
				overrides.put("package_name", packageName);
			}
		}

		if (key != null && this.isNativeKey(key) && overrides != null) {
			overrides.put(key, value);

			// Only EGL_EXTENSIONS triggers the write, so cache.json holds the native keys that
			// have arrived by then. Keys that come later stay in memory until the next
			// EGL_EXTENSIONS.
			if (key.equals("EGL_EXTENSIONS")) {
				String cachePath = SettingsManager.getCacheFilePath();
				CacheFiles.existsAt(cachePath);
				JSONObject json = null;
				try {
					// If the map cannot be converted, json stays null and nothing is written.
					json = new JSONObject(overrides);
				} catch (Exception e) {
				}
				if (json != null) {
					String jsonStr = json.toString();
					if (jsonStr != null && jsonStr.length() > 0) {
						CacheFiles.writeTextFile(SettingsManager.getCacheFilePath(), jsonStr);
					}
				}
			}
		}

	}

	/**
	 * Returns at once when cache.json is absent, and does nothing when the file is malformed. Each
	 * listed key present is pushed to the bridge with setObject; a key that fails is skipped
	 * without stopping the rest.
	 */
	public static void loadCache() {
		String cachePath = SettingsManager.getCacheFilePath();
		if (!CacheFiles.existsAt(cachePath)) {
			return;
		}
		JSONObject json = null;
		try {
			String jsonString = CacheFiles.readTextFile(SettingsManager.getCacheFilePath(), false);
			json = new JSONObject(jsonString);
		} catch (Exception e) {
		}

		if (json != null) {
			for (String key : nativeKeys) {
				if (!json.has(key)) {
					continue;
				}
				try {
					Object value = json.get(key);
					GalveraNativeBridge.setObject(key, value);
				} catch (Exception e) {
					new StringBuilder("Error reading key: ").append(key).toString();
				}
			}
		}

	}

	/**
	 * A missing debug key leaves the empty string, so nothing is logged. Otherwise each
	 * newline-separated line is a separate logcat entry under GalveraServer, e.g. "a\nb" logs two
	 * lines.
	 */
	static void logDebugMessages(JSONObject json) {
		if (json == null) {
			return;
		}
		String debugStr = "";
		try {
			debugStr = json.getString("debug");
		} catch (JSONException e) {
		}
		if (debugStr.length() > 0) {
			String[] debugLines = debugStr.split("\\n");
			for (String debugLine : debugLines) {
				Log.d("GalveraServer", debugLine);
			}
		}
	}

	/**
	 * Combines Build properties under ro.* names, fixed build and flag entries, and whichever
	 * encoder and native keys the bridge map already holds. A key the map lacks is simply left out
	 * of the result.
	 */
	static JSONObject buildDeviceReport() {
		HashMap params = new HashMap();

		params.put("debug", true);
		params.put("ro.bootloader", android.os.Build.BOOTLOADER);
		params.put("ro.build.date.utc", android.os.Build.TIME);
		params.put("ro.build.display.id", android.os.Build.DISPLAY);
		params.put("ro.build.fingerprint", android.os.Build.FINGERPRINT);
		params.put("ro.build.host", android.os.Build.HOST);
		params.put("ro.build.id", android.os.Build.ID);
		params.put("ro.build.tags", android.os.Build.TAGS);
		params.put("ro.build.type", android.os.Build.TYPE);
		params.put("ro.build.user", android.os.Build.USER);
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
		params.put("build", "1350");

		params.put("signed", SignatureUtils.isSigned());

		params.put("bypassBlacklist", false);

		new StringBuilder("SIGNED: ").append(SignatureUtils.isSigned()).toString();

		JSONObject postData = (JSONObject) JsonConverter.toJson(params);

		Map nativeData = GalveraNativeBridge.getMap();

		String[] keys3x = new String[] { "encoder-avc", "encoder-mpeg4", "encoder-aac" };

		for (String key : keys3x) {
			try {
				if (nativeData.containsKey(key)) {
					// The bridge stores encoder entries as JSON array text, which is parsed here.
					// A parse failure drops only that key.
					postData.put(key, new JSONArray((String) nativeData.get(key)));
				} else {
					new StringBuilder("Data not ready for key: ").append(key).toString();
				}

			} catch (JSONException e1) {
			}
		}

		for (String key : nativeKeys) {
			try {
				if (nativeData.containsKey(key)) {
					postData.put(key, JsonConverter.toJson(nativeData.get(key)));
				} else {
					new StringBuilder("Data not ready for key: ").append(key).toString();
				}
			} catch (JSONException e) {
			}
		}

		new StringBuilder("DATA_SENT:  ").append(postData.toString()).toString();

		return postData;
	}

	static void notifyListenersLoaded() {
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			SettingsObserver listener = (SettingsObserver) i.next();

			listener.onCachedSettingsLoaded();

		}

		Iterator j = pendingListeners.iterator();
		while (j.hasNext()) {
			SettingsObserver listener = (SettingsObserver) j.next();

			listener.onCachedSettingsLoaded();
		}

		// Cleared after the loop, so each pending listener hears the load once.
		pendingListeners.clear();
	}

	/**
	 * Each call starts a new thread, and loaderThread keeps only the latest one.
	 */
	public static void startLoader() {
		Thread thread = new Thread(new SettingsLoader());
		loaderThread = thread;
		thread.start();
	}

	public static void addListener(SettingsObserver listener) {
		listeners.add(listener);
	}

	/**
	 * These getters read the current settings. A missing key returns the fallback quietly, while a
	 * value of the wrong type prints the JSONException and also returns the fallback.
	 */
	private static boolean getBooleanSetting(String key) {
		if (settings.has(key)) {
			try {
				return settings.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private static String getStringSetting(String key, String defaultVal) {
		if (settings.has(key)) {
			try {
				return settings.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultVal;
	}

	private static int getIntSetting(String key, int defaultVal) {
		if (settings.has(key)) {
			try {
				return settings.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultVal;
	}

	private static JSONObject getObjectSetting(String key) {
		if (settings.has(key)) {
			try {
				return settings.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static JSONObject getSettingsObject(String key) {
		return getObjectSetting(key);
	}

	/**
	 * Starts true, and each check can only turn it false. recording-enabled must be true, and the
	 * stored build must equal 1350 (1350 when absent). The stored OS release must equal the
	 * current one, and failsafeLevel must be 0. E.g. a stored release of 9 on a device reporting
	 * 10 gives false.
	 */
	public static boolean isCacheValid() {
		boolean cacheEnabled = true;

		boolean galveraRecordingEnabled = getBooleanSetting("recording-enabled");

		if (!galveraRecordingEnabled) {
			cacheEnabled = galveraRecordingEnabled;
		}

		int sdkBuild = Integer.parseInt("1350");
		int lastBuild = getIntSetting("build", sdkBuild);

		if (cacheEnabled && lastBuild != sdkBuild) {
			GalveraLog.info(new StringBuilder("SDK version changed (").append(lastBuild).append("/").append(sdkBuild)
					.append("), ignoring cached settings").toString());
			cacheEnabled = false;
		}

		String currentOS = Build.VERSION.RELEASE;

		String oldOS = getStringSetting("ro.build.version.release", currentOS);

		if (cacheEnabled && !oldOS.equals(currentOS)) {
			GalveraLog.info(new StringBuilder("Android OS upgraded (").append(oldOS).append("/").append(currentOS)
					.append("), ignoring cached settings").toString());
			cacheEnabled = false;
			// An OS upgrade clears both the persisted counter and the in-memory level, so the next
			// start does not begin in failsafe mode.
			updateFailsafe(0);
			failsafeLevel = 0;
		}

		int failsafe = failsafeLevel;
		if (cacheEnabled && failsafe > 0) {
			cacheEnabled = false;
			GalveraLog.info("Galvera failsafe mode enabled, limited functionality enabled to avoid potential crashes");
		}

		return cacheEnabled;
	}

	private static int getFailsafeInt(String key) {
		if (failsafeSettings.has(key)) {
			try {
				return failsafeSettings.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Counters are stored under a build string. This reads the one under 1350, or 0 when it is
	 * absent.
	 */
	public static int getFailsafeCount() {
		return getFailsafeInt("1350");
	}

	/**
	 * A type of 0 resets the counter to 0; any other value is added. E.g. old 2 with type 1 stores
	 * 3, and with type -1 stores 1. The whole object is rewritten to failsafe.json each time, and
	 * exceptions are swallowed.
	 */
	public static void updateFailsafe(int type) {
		try {
			String key = "1350";
			int old = SettingsManager.getFailsafeInt(key);
			int current = 0;

			if (type == 0) {
				current = type;
			} else {
				current = old + type;
			}
			try {
				failsafeSettings.put(key, current);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CacheFiles.writeTextFile(SettingsManager.getFailsafeFilePath(), failsafeSettings.toString());
		} catch (Exception e) {
		}
	}
}
