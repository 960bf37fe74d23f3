/*
 * Manages device settings through two files and the native bridge. init pushes cached values for a
 * fixed key list from cache.json into the bridge and ClientConfig.clientId, then registers an
 * instance to hear key changes. It then loads settings.json into the shared `settings` object,
 * tells listeners, and posts a device description to the settings endpoint. onKeyChanged keeps
 * values for those keys in memory and rewrites cache.json when clientId or EGL_EXTENSIONS changes.
 * Readers return false or null for a missing or mistyped key, and each notification round reaches
 * permanent listeners first, then pending ones, which are dropped afterwards.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.communication.http.HttpClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.events.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SettingsManager implements SettingsKeyListener {

	static ArrayList listeners;
	static ArrayList pendingListeners;
	static boolean loaded = false;
	/**
	 * Starts empty, so reads before init return false or null and don't throw.
	 */
	static JSONObject settings = new JSONObject();
	static int revision = 0;
	/**
	 * Created on the first key change. It holds values for persisted keys and is the exact content
	 * written to cache.json.
	 */
	private static HashMap savedValues = null;
	
	static {
		listeners = new ArrayList();
		pendingListeners = new ArrayList();
		revision = 0;
		loaded = false;
	}

	private SettingsManager() {
		
	}
	
	static String getSettingsPath() {
		return FileUtils.getBaseDirectory() + "/settings.json";
	}

	private static String getCachePath() {
		return FileUtils.getBaseDirectory() + "/cache.json";
	}
	
	/**
	 * Only checks whether a marker file named settings.json.disable exists; its contents are never
	 * read.
	 */
	public static boolean isDisabled() {
		boolean disabled = FileUtils.fileExists(getSettingsPath() + ".disable");
		return disabled;
	}

	/**
	 * The only keys saved to cache.json, restored by init and copied into the debug payload.
	 */
	private static String[] keys = {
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
	
	/**
	 * Matches the key exactly, case included; a null key returns false.
	 */
	private static boolean isPersistedKey(String key) {
		boolean isPersisted = false;
		for (String k : keys) {
			if (k != null && k.equals(key)) {
				isPersisted = true;
				break;
			}
		}
		return isPersisted;
	}
	
	/**
	 * Whenever the incoming key hasn't been saved yet, the bridge's current package_name, if not
	 * empty, is saved first, so it reaches the cache even if it never arrives as a change itself.
	 */
	public final void onKeyChanged(String key, Object value) {
		if (savedValues == null) {
			savedValues = new HashMap();
		}
		// package_name
		if (SettingsManager.isPersistedKey("package_name")) {
			if (savedValues != null && !savedValues.containsKey(key)) {
				String packageName = GalveraNativeBridge.getString("package_name", "");
				if (packageName != null && packageName.length() > 0) {
					savedValues.put("package_name", packageName);	
				}				
			}	
		}		
		if (key != null && SettingsManager.isPersistedKey(key) && savedValues != null) {
			savedValues.put(key, value);
			// Only these two keys cause a write. A change to, say, GL_VENDOR stays in memory until
			// clientId or EGL_EXTENSIONS next changes.
			if (key.equals("clientId") || key.equals("EGL_EXTENSIONS")) {
				FileUtils.fileExists(getCachePath());
				JSONObject root = null;
				// If the map can't be turned into JSON, the cache file is left as it was.
				try {
					root = new JSONObject(savedValues);
				} catch (Exception ex) {
					root = null;
				}
				if (root != null) {
					String jsonStr = root.toString();
					if (jsonStr != null && jsonStr.length() > 0) {
						FileUtils.writeFile(getCachePath(), jsonStr);
					}
				}
			}
		}
	}	

	private static void printDebugLog(JSONObject root) {
		if (root == null) {
			return;
		}
		// When "debug" is missing, nothing is logged. Each line is logged on its own under the tag
		// GalveraServer.
		String debug = "";
		try {
			debug = root.getString("debug");	
		} catch (JSONException e) {
		}
		if (debug.length() > 0) {
			// Splits on newline characters, so a debug value with three lines gives three log
			// calls.
			String[] lines = debug.split("\\n");
			for (String line : lines) {
				Log.d("GalveraServer", line);
			}
		}
	}
	
	/**
	 * Builds the upload payload: a debug flag, Build fields named after Android system properties,
	 * the build number, encoder lists and native values for the persisted keys. Entries that fail
	 * to convert are left out, and the rest of the payload is kept.
	 */
	private static JSONObject buildDebugInfo() {
		
		Map<String, Object> map = new HashMap();
		map.put("debug", true);
		map.put("ro.bootloader", Build.BOOTLOADER);
		map.put("ro.build.date.utc", Build.TIME);
		map.put("ro.build.display.id", Build.DISPLAY);
		map.put("ro.build.fingerprint", Build.FINGERPRINT);
		map.put("ro.build.host", Build.HOST);
		map.put("ro.build.id", Build.ID);
		map.put("ro.build.tags", Build.TAGS);
		map.put("ro.build.type", Build.TYPE);
		map.put("ro.build.user", Build.USER);
		map.put("ro.build.version.codename", Build.VERSION.CODENAME);
		map.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
		map.put("ro.build.version.release", Build.VERSION.RELEASE);
		map.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
		map.put("ro.hardware", Build.HARDWARE);
		map.put("ro.product.board", Build.BOARD);
		map.put("ro.product.brand", Build.BRAND);
		map.put("ro.product.cpu.abi", Build.CPU_ABI);
		map.put("ro.product.cpu.abi2", Build.CPU_ABI2);
		map.put("ro.product.device", Build.DEVICE);
		map.put("ro.product.manufacturer", Build.MANUFACTURER);
		map.put("ro.product.model", Build.MODEL);
		map.put("ro.product.name", Build.PRODUCT);
		map.put("ro_serialno", Build.SERIAL);
		map.put("build", "1160");
		JSONObject root = (JSONObject) Utils.toJson(map);
		Map nativeData = GalveraNativeBridge.getMap();
		
		// Add encoder data
		String[] encoderData = {"encoder-avc", "encoder-mpeg4", "encoder-aac"};
		for (String key : encoderData) {
			try {
				if (nativeData.containsKey(key)) {
					// The native value must be a string that holds a JSON array; if it doesn't
					// parse, that encoder key is skipped.
					JSONArray data = new JSONArray((String)nativeData.get(key));
					root.put(key, data);
				}
			} catch (JSONException ex) {
			}
		}
		
		// Add native values of the persisted keys
		String key = "";
		int k = 0;
		int len = keys.length;
		while (k < len) {
			key = keys[k];
			try {
				if (nativeData.containsKey(key)) {
					root.put(key, Utils.toJson(nativeData.get(key)));
				}
			} catch (JSONException ex) {
			}
			k++;
		}
		
		return root;
	}
	
	static void sendSettings() {
		JSONObject debugInfo = buildDebugInfo();
		// The path is joined to the configured base URL with no separator added, and the reply
		// goes to SettingsResponseHandler.
		HttpClient.request(HttpMethod.POST, AppConfig.getValue("kGalveraAppAPIURLKey") + "api/android/settings", debugInfo, new SettingsResponseHandler());

	}
	
	private static void notifyListenersLoaded() {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsLoaded();
		}
		for (Iterator iterator = pendingListeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsLoaded();
		}
		pendingListeners.clear();		
	}
	
	/**
	 * Registering the listener only after the cache restore means this instance isn't listening
	 * yet while cached values are pushed to the bridge.
	 */
	public static void init() {
		// Load pre-set keys from disk
		if (FileUtils.fileExists(getCachePath())) {
			JSONObject root = null;
			try {
				root = new JSONObject(FileUtils.readFile(getCachePath(), false));
			} catch (Exception ex) {
				root = null;
			}
			if (root != null) {
				for (String key : keys) {
					if (root.has(key)) {
						try {
							// A failure on one key skips only that key.
							GalveraNativeBridge.setObject(key, root.get(key));
							if (key.equals("clientId")) {
								ClientConfig.clientId = root.getString(key);
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		}		
		GalveraNativeBridge.addKeyChangeListener(new SettingsManager());
		// With no settings file, no listener hears anything here and `settings` stays as it was. A
		// parse failure is only printed.
		String data = FileUtils.readFile(getSettingsPath(), true);
		if (data != null) {
			try {
				loaded = true;
				settings = new JSONObject(data);
				printDebugLog(settings);
				notifyListenersLoaded();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		// Sent on every init, whether or not a settings file existed.
		SettingsManager.sendSettings();
	}
		
	public static void addListener(SettingsListener listener) {
		listeners.add(listener);		
	}
	
	/**
	 * Returns false for a missing key. A value getBoolean can't read is printed and also gives
	 * false, while org.json also reads the strings "true" and "false".
	 */
	private static boolean readBoolean(String key) {
		if (settings.has(key)) {
			try {
				return settings.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;		
	}
	
	/**
	 * Returns null for a missing key or a value that isn't a JSON object.
	 */
	private static JSONObject readObject(String key) {
		if (settings.has(key)) {
			try {
				return settings.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;		
	}
	
	public static boolean getBooleanSetting(String key) {
		return SettingsManager.readBoolean(key);
	}
	
	public static JSONObject getObjectSetting(String key) {
		return SettingsManager.readObject(key);
	}

	/**
	 * Overwrites settings.json with the current settings, which is the file init reads on the next
	 * start.
	 */
	static void saveSettings() {
		FileUtils.writeFile(getSettingsPath(), settings.toString());
	}

	/**
	 * The same round as notifyListenersLoaded, but it calls onSettingsUpdated.
	 */
	static void notifyListenersUpdated() {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsUpdated();
		}
		for (Iterator iterator = pendingListeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsUpdated();
		}
		pendingListeners.clear();
	}

	/**
	 * The same round again, calling onSettingsFailed.
	 */
	static void notifyListenersFailed() {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsFailed();
		}
		for (Iterator iterator = pendingListeners.iterator(); iterator.hasNext();) {
			SettingsListener listener = (SettingsListener) iterator.next();
			listener.onSettingsFailed();
		}
		pendingListeners.clear();
	}
	
}
