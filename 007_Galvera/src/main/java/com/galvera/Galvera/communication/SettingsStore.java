/*
 * Holds process-wide settings state in static fields and moves it between disk, the native bridge
 * and the settings server. settings.json holds the server settings read by getFlag and getJson,
 * while cache.json mirrors the SYNC_KEYS device values. load pushes cached values into the native
 * bridge, and onKeyChanged collects new ones and rewrites the cache once EGL_EXTENSIONS arrives.
 * start launches the loader thread that drives the load, parse, notify and upload sequence.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.galvera.Galvera.JsonConverter;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.core.FileStorage;
import com.galvera.Galvera.core.SignatureCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SettingsStore implements KeyChangeListener {
	/**
	 * Permanent listeners, notified on every event and never removed here.
	 */
	static ArrayList            	listeners = new ArrayList();
	/**
	 * One-shot listeners: each notify method calls them after the permanent ones and then clears
	 * the list.
	 */
	static ArrayList            	pendingListeners = new ArrayList();
	static boolean                  loaded = false;
	/**
	 * Parsed settings.json contents. It stays an empty object until the loader parses the file, so
	 * flag reads return defaults before then.
	 */
	static JSONObject               settings = new JSONObject();
    static int                      requestCount = 0;
	/**
	 * Set by start and reset to null by SettingsLoader when its run finishes.
	 */
	static Thread                   loaderThread = null;
    /**
     * Latest native values for sync keys, created on the first key change and written to
     * cache.json as a whole.
     */
    private static HashMap<String, Object> values = null;
    /**
     * Device keys mirrored between the native bridge, cache.json and the uploaded device info.
     */
    private static String[] SYNC_KEYS = { "package_name", "GL_VENDOR", "GL_VERSION", "GL_EXTENSIONS", "EGL_VENDOR", "EGL_VERSION", "EGL_CLIENT_APIS", "EGL_EXTENSIONS" };
	
	SettingsStore() {
    }

    static String getSettingsPath() {
        return FileStorage.getDataDirectory() + "/settings.json";
    }

    private static String getCachePath() {
        return FileStorage.getDataDirectory() + "/cache.json";
    }

    /**
     * A marker file named settings.json.disable beside the settings file switches encoding setup
     * off; its contents are not read.
     */
    public static boolean isDisabled() {
        return FileStorage.exists(getSettingsPath() + ".disable");
    }

    private static boolean isSyncKey(String key) {

        for (String str : SYNC_KEYS)
            if (str != null && str.equals(key))
                return true;

        return false;
    }

    /**
     * Records a changed native value only if its key is a sync key. Whenever the incoming key is
     * not yet stored, package_name is first refreshed from the native bridge and kept only if
     * non-empty. Example: a first GL_VENDOR change stores package_name and GL_VENDOR, and a later
     * EGL_EXTENSIONS change writes every collected key to cache.json.
     */
    @Override
    public final void onKeyChanged(String key, Object value) {

        if (values == null) {
            values = new HashMap();
        }

        if (isSyncKey("package_name") && values != null && !values.containsKey(key)) {
            String value2 = GalveraNativeBridge.getString("package_name", "");
            if (value2 != null && value2.length() > 0) {
                values.put("package_name", value2);
            }
        }

	    if (key != null && isSyncKey(key) && values != null) {
            values.put(key, value);

            // Write the collected values to the cache file on EGL_EXTENSIONS
	        if (key.equals("EGL_EXTENSIONS")) {
	        	FileStorage.exists(getCachePath());	        	
	        	JSONObject result = null;

		        try {
		            result = new JSONObject(values);
		        } catch (Exception e) {
		            // Ignore
		        }

		        // A map that cannot become a JSON object leaves result null, so the previous cache
		        // file is kept.
		        if (result != null) {	        	
		        	String resultString = result.toString();
		        	if (resultString != null && resultString.length() > 0) {		        		
			        	FileStorage.write(getCachePath(), resultString);  
		        	}		        	
		        }
	        }
	    }
    }

    /**
     * Restores cached device values into the native bridge. A missing or unparsable cache.json
     * does nothing, and keys absent from the file or rejected by setObject are skipped one by one.
     */
    public static void load() {
        JSONObject cache = null;

        if (!FileStorage.exists(getCachePath())) {
            return;
        }
        
        try {
        	cache = new JSONObject(FileStorage.read(getCachePath(), false));
        } catch (Exception e) {
            // Ignore exception
        }

        if (cache != null) {
        	for (String key : SYNC_KEYS) {
                if (cache.has(key)) {
                	try {
                		GalveraNativeBridge.setObject(key, cache.get(key));
                	} catch (Exception e) {
                		new StringBuilder("Error reading key: ").append(key).toString();
                	}
                }
            }
        }
    }

    /**
     * Writes each line of the settings' debug string to the log under GalveraServer; a missing
     * debug key leaves the string empty, so nothing is logged.
     */
    static void logDebug(JSONObject obj) {
        if (obj == null) {
            return;
        }

        String debug = "";

        try {
            debug = obj.getString("debug");
        } catch (JSONException e) {
            // Ignore
        }

        if (debug.length() > 0) {
            for (String log : debug.split("\\n")) {
                Log.d("GalveraServer", log);
            }
        }
    }
	
    /**
     * Builds the upload payload: Build properties under ro.* names plus build, signed and
     * bypassBlacklist, then values from the native bridge map. Encoder entries are stored strings
     * parsed into JSON arrays, and sync keys are converted with JsonConverter. A key that is
     * absent or fails to parse is left out without stopping the others.
     */
    static JSONObject buildDeviceInfo() {
        Map m = new HashMap();
        m.put("debug", true);
        m.put("ro.bootloader", Build.BOOTLOADER);
        m.put("ro.build.date.utc", Build.TIME);
        m.put("ro.build.display.id", Build.DISPLAY);
        m.put("ro.build.fingerprint", Build.FINGERPRINT);
        m.put("ro.build.host", Build.HOST);
        m.put("ro.build.id", Build.ID);
        m.put("ro.build.tags", Build.TAGS);
        m.put("ro.build.type", Build.TYPE);
        m.put("ro.build.user", Build.USER);
        m.put("ro.build.version.codename", Build.VERSION.CODENAME);
        m.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
        m.put("ro.build.version.release", Build.VERSION.RELEASE);
        m.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
        m.put("ro.hardware", Build.HARDWARE);
        m.put("ro.product.board", Build.BOARD);
        m.put("ro.product.brand", Build.BRAND);
        m.put("ro.product.cpu.abi", Build.CPU_ABI);
        m.put("ro.product.cpu.abi2", Build.CPU_ABI2);
        m.put("ro.product.device", Build.DEVICE);
        m.put("ro.product.manufacturer", Build.MANUFACTURER);
        m.put("ro.product.model", Build.MODEL);
        m.put("ro.product.name", Build.PRODUCT);        
        m.put("build", "1340");
        m.put("signed", SignatureCheck.isSigned());
        m.put("bypassBlacklist", false);

        new StringBuilder("SIGNED: ").append(SignatureCheck.isSigned()).toString();

        JSONObject data = (JSONObject) JsonConverter.toJson(m);
        Map videoData = GalveraNativeBridge.getMap();

        String[] supportedEncoders = { "encoder-avc", "encoder-mpeg4", "encoder-aac" };

        for (String key : supportedEncoders) {
            try {
                if (videoData.containsKey(key)) {
                    data.put(key, new JSONArray((String)videoData.get(key)));
                } else {
                    new StringBuilder("Data not ready for key: ").append(key).toString();
                }
            } catch (JSONException e) {
                // Ignore
            }
        }

        for (String key : SYNC_KEYS) {
            try {
                if (videoData.containsKey(key)) {
                    data.put(key, JsonConverter.toJson(videoData.get(key)));
                } else {
                    new StringBuilder("Data not ready for key: ").append(key).toString();
                }
            } catch (JSONException e) {
                // Ignore
            }
        }
        
        new StringBuilder("DATA_SENT:  ").append(data.toString()).toString();        

        return data;
    }

    /**
     * Calls onSettingsLoaded on permanent listeners, then on pending ones, which are dropped
     * afterwards so each fires only once.
     */
    static void notifyListeners() {
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsLoaded();
        }
        itr = pendingListeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsLoaded();
        }
        pendingListeners.clear();
    }

    /**
     * Runs SettingsLoader on a new background thread, keeping file reads off the caller's thread.
     */
    public static void start() {
        loaderThread = new Thread(new SettingsLoader());
        loaderThread.start();
    }

    public static void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns false when the flag is missing or cannot be read as a boolean, printing the stack
     * trace in the latter case.
     */
    private static boolean readFlag(String flag) {
        if (settings.has(flag)) {
            try {
                return settings.getBoolean(flag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the key is missing or its value is not a JSON object.
     */
    private static JSONObject readJson(String flag) {
        if (settings.has(flag)) {
            try {
                return settings.getJSONObject(flag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean getFlag(String flag) {
        return readFlag(flag);
    }

	public static JSONObject getJson(String flag) {
		return readJson(flag);
	}	

    /**
     * The configured base URL is joined directly with android/settings, so it must carry its own
     * trailing slash.
     */
    static String getSettingsUrl() {
        return Config.get("kGalveraAPIURLKey") + "android/settings";
    }

    static void markLoaded() {
        loaded = true;
    }

    /**
     * Persists the in-memory settings to settings.json, the file SettingsLoader reads on the next
     * start.
     */
    static void saveSettings() {
        FileStorage.write(getSettingsPath(), settings.toString());
    }

    /**
     * Same order as notifyListeners: permanent listeners first, then pending ones, which are
     * cleared afterwards.
     */
    static void notifySettingsChanged() {
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsChanged();
        }
        itr = pendingListeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsChanged();
        }
        pendingListeners.clear();
    }

    /**
     * Reset counterpart of notifySettingsChanged, with the same order and the same clearing of
     * pending listeners.
     */
    static void notifySettingsReset() {
        Iterator itr = listeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsReset();
        }
        itr = pendingListeners.iterator();
        while (itr.hasNext()) {
            SettingsListener listener = (SettingsListener) itr.next();
            listener.onSettingsReset();
        }
        pendingListeners.clear();
    }
}
