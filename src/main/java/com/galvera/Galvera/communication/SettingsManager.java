/*
 * Manages SDK settings and gates recording. A background loader reads the failsafe counter and
 * restores cached native-bridge values, then reads the local settings.json and notifies listeners.
 * It then posts a SettingsRequest to the main thread, which sends device and build details to the
 * server and retries on failure. The reply replaces the in-memory settings, is written back to
 * disk and is reported to listeners with the keys that changed. isRecordingEnabled combines the
 * cached settings, the per-build failsafe counter, a success marker file and the cached build and
 * OS version. Values reported by the native bridge for a fixed key set are collected and written
 * to cache.json for the next start.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.model.SignatureUtils;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.encoding.EncoderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the SDK settings from the server and keeps a local copy of them.
 */
@SuppressLint("NewApi")
public final class SettingsManager implements KeyChangeListener {

    /**
     * Returns false when the key is absent or its value cannot be read as a boolean, so a missing
     * flag counts as off.
     */
    private static boolean getCachedBoolean(String key) {
        boolean value = false;
        if (settings.has(key)) {
            try {
                value = settings.getBoolean(key);
            } catch (JSONException e) {
                value = false;
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Falls back to defval both when the key is absent and when the lookup throws.
     */
    private static String getCachedString(String key, String defval) {
        String value = defval;
        if (settings.has(key)) {
            try {
                value = settings.getString(key);
            } catch (JSONException e) {
                value = defval;
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Falls back to defval both when the key is absent and when the value cannot be read as an
     * int.
     */
    private static int getCachedInt(String key, int defval) {
        int val = defval;
        if (settings.has(key)) {
            try {
                val = settings.getInt(key);
            } catch (JSONException e) {
                val = defval;
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Returns null when the key is absent or its value is not a JSON object, so callers must check
     * for null.
     */
    private static JSONObject getCachedObject(String key) {
        JSONObject value = null;
        if (settings.has(key)) {
            try {
                value = settings.getJSONObject(key);
            } catch (JSONException e) {
                value = null;
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Public access to one nested settings object; null means absent or not an object.
     */
    public static JSONObject getObject(String key) {
        return getCachedObject(key);
    }

    /**
     * Recording starts from the server flag and is turned off by any of three checks. Example: the
     * flag is true, the cached build is 1590, the OS release is unchanged, success.json is missing
     * and failsafeLaunches is 2, so the result is false.
     */
    public static boolean isRecordingEnabled() {
        boolean canRecord = getCachedBoolean("recording-enabled");
        String sdkBuildStr = "1590";
        int sdkBuild = Integer.parseInt(sdkBuildStr);
        // The current build is the default, so settings with no "build" key count as matching.
        int sdkBuildCached = getCachedInt("build", sdkBuild);
        if (canRecord && sdkBuildCached != sdkBuild) {
            canRecord = false;
            GalveraLog.info("SDK version changed (" + sdkBuildCached + "/" + sdkBuild + "), ignoring cached settings");
            // A build mismatch also removes the success marker, so the failsafe check below
            // applies again later.
            if (FileStorage.exists(getSuccessPath())) {
                FileStorage.deleteFile(getSuccessPath());
            }
        }
        String osVersion = Build.VERSION.RELEASE;
        // The current release is the default, so a missing key never counts as an OS upgrade.
        String osVersionCached = getCachedString("ro.build.version.release", osVersion);
        boolean osUpgraded = !osVersionCached.equals(osVersion);
        if (canRecord && osUpgraded) {
            GalveraLog.info("Android OS upgraded (" + osVersionCached + "/" + osVersion + "), ignoring cached settings");
            canRecord = false;
            // Fully reset failsafe mode
            SettingsManager.setFailsafe(FAILSAFE_RESET);
            // setFailsafe only rewrites the stored state, so the in-memory snapshot is zeroed here
            // too; otherwise the failsafe check below would still see the old count.
            failsafeLaunches = 0;
        }
        int failsafeLaunchesLocal = failsafeLaunches;
        // On an OS change the success marker is removed even when recording was already off.
        if (osUpgraded) {
            if (FileStorage.exists(getSuccessPath())) {
                FileStorage.deleteFile(getSuccessPath());
            }
        }

        if(!osUpgraded) {
            // A positive failsafe count with no success marker turns recording off; the check only
            // runs when the OS release is unchanged.
            if (!FileStorage.exists(getSuccessPath()) && canRecord) {
                if (failsafeLaunchesLocal > 0) {
                    GalveraLog.info("Galvera failsafe mode enabled, limited functionality enabled to avoid potential crashes");
                    canRecord = false;
                }
            }
        }
        return canRecord;
    }

    /**
     * onSettingsLoaded fires on the loader thread after the local file parses. onSettingsChanged
     * fires after a server reply, with the keys that are new or differ. onSettingsFailed fires
     * once the retries run out.
     */
    public interface SettingsListener {
        public void onSettingsLoaded();
        public void onSettingsFailed();
        public void onSettingsChanged(String[] changedKeys);
    }

    /**
     * Set when a local settings file is found or the server replies.
     */
    static boolean settingsLoaded = false;

    /**
     * Pushes each settingKeys value found in cache.json back into the native bridge. A missing
     * file returns at once, and an unreadable file or a failing key is skipped without error.
     */
    public static void loadCache() {
        boolean doLoadCache = FileStorage.exists(SettingsManager.getCachePath());

        if (!doLoadCache) {
            return;
        }

        JSONObject cache = null;
        try {
            cache = new JSONObject(FileStorage.readText(SettingsManager.getCachePath(), false));
        } catch (Exception e) {

        }

        if(cache != null) {
            for (String key : settingKeys) {
                if (cache.has(key)) {
                    try {
                        GalveraNativeBridge.setObject(key, cache.get(key));
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Holds the loader only while it runs; the thread clears it at the end of its run.
     */
    private static Thread loaderThread = null;
    /**
     * Snapshot of the failsafe counter for this build, taken when loading starts;
     * isRecordingEnabled reads it instead of the file.
     */
    private static int failsafeLaunches = 0;

    /**
     * The order matters: the failsafe state must be parsed before its counter is read, and the
     * local settings are read and announced before the server request is posted.
     */
    public static void startLoading() {
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String failsafe = FileStorage.readText(getFailsafePath(), true);
                if(failsafe != null) {
                    try {
                        failsafeState = new JSONObject(failsafe);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Only meaningful after failsafeState has been filled from failsafe.json above;
                // otherwise it yields 0.
                failsafeLaunches = getFailsafeBuild();

                loadCache();
                // Don't query codecs if recording is forced disabled
                if (!isDisabled()) {
                    EncoderInfo.queryCodecs();
                }
                // Registers the single instance, made through the private constructor, so that
                // native-bridge key changes reach onKeyChanged.
                GalveraNativeBridge.addKeyChangeListener(new SettingsManager());
                String path = getSettingsPath();
                // Creates the settings file's parent directory so that later writes to it have a
                // directory.
                FileStorage.makeDirs(FileStorage.newFile(path).getParent());
                // load local settings
                String jsonString = FileStorage.readText(path, true);
                if (jsonString != null) {
                    try {
                        settingsLoaded = true;
                        settings = new JSONObject(jsonString);
                        logDebug(settings);
                        for (SettingsListener listener : listeners) {
                            listener.onSettingsLoaded();
                        }
                        // One-time listeners are notified once and then dropped; regular listeners
                        // stay registered.
                        for (SettingsListener listener : oneTimeListeners) {
                            listener.onSettingsLoaded();
                        }
                        oneTimeListeners.clear();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // start loading the settings from the server on the main thread
                final Handler handler = new Handler(Looper.getMainLooper());
                // The server request runs via the main looper, not on this loader thread.
                handler.post(new SettingsRequest());
                loaderThread = null;
            }
        });
        loaderThread.start();
    }

    /**
     * Appends without a duplicate check, so a listener added twice is notified twice.
     */
    public static void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the presence of the marker file in the cache directory matters; its contents are not
     * read.
     */
    public static boolean isDisabled() {
        return FileStorage.exists(FileStorage.getCacheDir() + "/settings.json.disable");
    }

    private SettingsManager() {

    }

    /**
     * The settings, cache, failsafe and success files all live in FileStorage's cache directory.
     */
    static String getSettingsPath() {
        return FileStorage.getCacheDir() + "/settings.json";
    }

    private static String getCachePath() {
        return FileStorage.getCacheDir() + "/cache.json";
    }
    private static String getFailsafePath() {
        return FileStorage.getCacheDir() + "/failsafe.json";
    }
    private static String getSuccessPath() {
        return FileStorage.getCacheDir() + "/success.json";
    }


    /**
     * Returns 0 when the key is absent or not an int, so a fresh install counts as zero failsafe
     * launches.
     */
    private static int getFailsafeInt(String val) {
        int retval = 0;
        if(failsafeState.has(val)) {
            try {
                retval = failsafeState.getInt(val);
            } catch (JSONException e) {
                retval = 0;
                e.printStackTrace();
            }
        }
        return retval;
    }

    // Failsafe counter stored for the current SDK build
    public static int getFailsafeBuild() {
        // Keyed by the build string "1590", the same value isRecordingEnabled and
        // buildSettingsRequest use for the build.
        return getFailsafeInt("1590");
    }

    // Increment or reset failsafe state. To reset, pass in FAILSAFE_RESET
    public static void setFailsafe(int state) {
        try {
            int current = getFailsafeBuild();

            // Example: if the current count is 2, setFailsafe(1) stores 3 and
            // setFailsafe(FAILSAFE_RESET) stores 0. Because FAILSAFE_RESET is 0, an increment of 0
            // is never possible.
            if(state == FAILSAFE_RESET) {
                state = 0;
            } else {
                state = current + state;
            }

            try {
                failsafeState.put("1590", state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole failsafeState object is rewritten, so counters stored under other build
            // keys are kept.
            FileStorage.writeText(getFailsafePath(), failsafeState.toString());

        } catch(Exception e) {

        }
    }


    /**
     * isRecordingEnabled only checks that this file exists; the SDK_INT text inside is not read
     * back.
     */
    public static void writeSuccessMarker() {
        FileStorage.writeText(SettingsManager.getSuccessPath(), "SDK_INT:" + Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Logs each line of the "debug" string under the tag "GalveraServer"; a missing key returns
     * silently and an empty string logs nothing.
     */
    private static void logDebug(JSONObject jsonObject) {
        if (jsonObject != null) {
            String debugStr = "";
            try {
                debugStr = jsonObject.getString("debug");
            } catch (JSONException e) {
                return;
            }
            if (debugStr.length() > 0) {
                String[] lines = debugStr.split("\\n");
                for (String line : lines) {
                    Log.d("GalveraServer", line);
                }
            }
        }
    }

    /**
     * Starts empty so that every getter returns its default until local or server settings arrive;
     * the server reply replaces it whole.
     */
    static JSONObject settings = new JSONObject();
    /**
     * Maps a build string to its failsafe launch count and mirrors failsafe.json.
     */
    private static JSONObject failsafeState = new JSONObject();
    private static JSONObject pendingState = new JSONObject();
    /**
     * Persistent listeners, notified on every load, change or failure.
     */
    static ArrayList<SettingsListener> listeners = new ArrayList<SettingsListener>();
    /**
     * Listeners notified once and then cleared after the next load, change or failure.
     */
    static ArrayList<SettingsListener> oneTimeListeners = new ArrayList<SettingsListener>();
    /**
     * Counts failed server requests; a request is retried while the count is 4 or less.
     */
    static int loadRetries = 0;

    // native bridge keys changed
    public static final String CONFIG_KEY_ENCODERS_AVC = "encoder-avc";
    /**
     * The bridge holds these encoder lists as JSON array text; buildSettingsRequest parses them
     * into arrays.
     */
    public static final String CONFIG_KEY_ENCODERS_MPEG4 = "encoder-mpeg4";
    public static final String CONFIG_KEY_ENCODERS_AAC = "encoder-aac";

    private static final String SETTING_KEY_FAILSAFE = "failsafe";
    private static final String SETTING_KEY_PACKAGE_NAME = "package_name";
    private static final String SETTING_KEY_GL_VENDOR = "GL_VENDOR";
    private static final String SETTING_KEY_GL_VERSION = "GL_VERSION";
    private static final String SETTING_KEY_GL_EXTENSIONS = "GL_EXTENSIONS";
    private static final String SETTING_KEY_EGL_VENDOR = "EGL_VENDOR";
    private static final String SETTING_KEY_EGL_VERSION = "EGL_VERSION";
    private static final String SETTING_KEY_EGL_CLIENT_APIS = "EGL_CLIENT_APIS";
    private static final String SETTING_KEY_EGL_EXTENSIONS = "EGL_EXTENSIONS";

    /**
     * Passing this to setFailsafe resets the counter instead of adding to it.
     */
    public static final  int FAILSAFE_RESET = 0;

    /**
     * Created on the first key change; holds the latest bridge value for each settings key and is
     * written whole to cache.json.
     */
    private static HashMap<String, Object> bridgeValues = null;
    /**
     * The keys that loadCache restores to the bridge, onKeyChanged collects and
     * buildSettingsRequest forwards to the server.
     */
    private static String[] settingKeys = {
        SETTING_KEY_PACKAGE_NAME,
        SETTING_KEY_GL_VENDOR,
        SETTING_KEY_GL_VERSION,
        SETTING_KEY_GL_EXTENSIONS,
        SETTING_KEY_EGL_VENDOR,
        SETTING_KEY_EGL_VERSION,
        SETTING_KEY_EGL_CLIENT_APIS,
        SETTING_KEY_EGL_EXTENSIONS
    };

    /**
     * Linear scan of settingKeys; a null key never matches.
     */
    private static boolean isSettingKey(String key) {
        for (String settingsKey : settingKeys) {
            if (settingsKey != null && settingsKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onKeyChanged(String key, Object value) {
        if (bridgeValues == null) {
            bridgeValues = new HashMap<String, Object>();
        }
        if (key != null && key.equals(SETTING_KEY_FAILSAFE)) {
            // For the "failsafe" key the value must be a Boolean; true clears the counter for this
            // build.
            if((Boolean) value == true) {
                SettingsManager.setFailsafe(FAILSAFE_RESET);
            }
        }
        // package_name is in settingKeys, so this runs whenever the incoming key is not yet in
        // bridgeValues; an empty package name is not stored.
        if (SettingsManager.isSettingKey(SETTING_KEY_PACKAGE_NAME) && bridgeValues != null && !bridgeValues.containsKey(key)) {
            // refresh the package name from the native bridge
            String packageName = GalveraNativeBridge.getString(SETTING_KEY_PACKAGE_NAME, "");
            if (packageName != null && packageName.length() > 0) {
                bridgeValues.put(SETTING_KEY_PACKAGE_NAME, packageName);
            }
        }
        if (key != null && SettingsManager.isSettingKey(key)) {
            if (bridgeValues != null) {
                // Only the arrival of EGL_EXTENSIONS triggers a write, and the file then holds
                // every settings key collected up to that point.
                Boolean persist = key.equals(SETTING_KEY_EGL_EXTENSIONS);
                bridgeValues.put(key, value);
                if (persist) {
                    FileStorage.exists(SettingsManager.getCachePath());
                    JSONObject jsonObject = null;
                    try {
                        // A failed conversion skips writing the cache, so a bad value never
                        // reaches cache.json.
                        jsonObject = new JSONObject(bridgeValues);
                    } catch (Exception e) {  // avoid breaking user app
                        jsonObject = null;
                    }
                    if (jsonObject != null) {
                        String jsonString = jsonObject.toString();
                        if (jsonString != null && jsonString.length() > 0) {
                            FileStorage.writeText(SettingsManager.getCachePath(), jsonString);
                        }
                    }
                }
            }
        }
    }

    /**
     * A Runnable for making a request to the server to load the settings.
     */
    final static class SettingsRequest implements Runnable {

        @Override
        public void run() {
            // The request body holds device properties and the bridge values, posted to the
            // configured API URL plus "android/settings".
            JSONObject request = buildSettingsRequest();

            HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraAPIURLKey") + "android/settings", request, new ApiCallback() {
                @Override
                public void onProgress(long progress) {

                }

                @Override
                public void onFailure(Exception e) {
                    // The first attempt plus five retries gives six requests; once loadRetries
                    // reaches 5, the next failure notifies listeners and stops.
                    if (loadRetries > 4) {
                        GalveraLog.info("Giving up loading settings after " + loadRetries + " tries");
                        for (SettingsListener listener : listeners) {
                            listener.onSettingsFailed();
                        }
                        for (SettingsListener listener : oneTimeListeners) {
                            listener.onSettingsFailed();
                        }
                        oneTimeListeners.clear();
                    } else {
                        // Schedule another attempt
                        loadRetries++;
                        GalveraLog.info("Failed to load settings from server, retry in 5 seconds");
                        // After 5000 ms the timer thread posts a new SettingsRequest to the main
                        // looper, so the retry runs where the first request did.
                        Timer timer = new Timer();

                        TimerTask task = new TimerTask() {
                            public void run() {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new SettingsRequest());
                            }
                        };

                        timer.schedule(task, 5000);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    // Only keys in the reply are compared, so a key dropped by the server is not
                    // reported as changed. Example: old {"a":1} and new {"a":1,"b":true} give
                    // changedKeys ["b"].
                    JSONObject newSettings = (JSONObject) object;
                    settingsLoaded = true;
                    ArrayList<String> changedKeysList = new ArrayList<String>();
                    Iterator<String> iterator = newSettings.keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            boolean equal = false;
                            // Nested objects are compared as maps (Utils.fromJson). Other values
                            // use equals.
                            if (settings.has(key) && (settings.get(key) instanceof JSONObject) && (newSettings.get(key) instanceof JSONObject)) {
                                equal = Utils.fromJson( settings.get(key) ).equals( Utils.fromJson( newSettings.get(key) ) );
                            } else if (settings.has(key)) {
                                equal = settings.get(key).equals(newSettings.get(key));
                            }

                            // A key missing from the old settings is always reported, since equal
                            // stays false.
                            if (settings == null || !settings.has(key) || !equal) {
                                changedKeysList.add(key);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The reply replaces the old settings whole and is saved to settings.json,
                    // where startLoading reads it on the next start.
                    settings = newSettings;

                    // write debug output and store settings
                    logDebug(settings);
                    FileStorage.writeText(SettingsManager.getSettingsPath(), settings.toString());

                    // notify change listeners
                    String[] changedKeys = changedKeysList.toArray(new String[changedKeysList.size()]);
                    for (SettingsListener listener : listeners) {
                        listener.onSettingsChanged(changedKeys);
                    }
                    for (SettingsListener listener : oneTimeListeners) {
                        listener.onSettingsChanged(changedKeys);
                    }
                    oneTimeListeners.clear();
                }
            });
        }
    }

    /**
     * Builds a flat map of Build properties under "ro.*" names plus build, signing and bypass
     * flags, converts it with Utils.toJson, then adds the native-bridge values.
     */
    static JSONObject buildSettingsRequest() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("debug", true);
        data.put("ro.bootloader", android.os.Build.BOOTLOADER);
        data.put("ro.build.date.utc", android.os.Build.TIME);
        data.put("ro.build.display.id", android.os.Build.DISPLAY);
        data.put("ro.build.fingerprint", android.os.Build.FINGERPRINT);
        data.put("ro.build.host", android.os.Build.HOST);
        data.put("ro.build.id", android.os.Build.ID);
        data.put("ro.build.tags", android.os.Build.TAGS);
        data.put("ro.build.type", android.os.Build.TYPE);
        data.put("ro.build.user", android.os.Build.USER);
        data.put("ro.build.version.codename", android.os.Build.VERSION.CODENAME);
        data.put("ro.build.version.incremental", android.os.Build.VERSION.INCREMENTAL);
        data.put("ro.build.version.release", android.os.Build.VERSION.RELEASE);
        data.put("ro.build.version.sdk", android.os.Build.VERSION.SDK_INT);
        data.put("ro.hardware", android.os.Build.HARDWARE);
        data.put("ro.product.board", android.os.Build.BOARD);
        data.put("ro.product.brand", android.os.Build.BRAND);
        data.put("ro.product.cpu.abi", android.os.Build.CPU_ABI);
        data.put("ro.product.cpu.abi2", android.os.Build.CPU_ABI2);
        data.put("ro.product.device", android.os.Build.DEVICE);
        data.put("ro.product.manufacturer", android.os.Build.MANUFACTURER);
        data.put("ro.product.model", android.os.Build.MODEL);
        data.put("ro.product.name", android.os.Build.PRODUCT);
        // The build is sent as the string "1590", the same value used as the failsafe key and in
        // isRecordingEnabled.
        data.put("build", "1590");
        data.put("signed", SignatureUtils.isReleaseBuild());
        data.put("bypassBlacklist", false);
        new StringBuilder("SIGNED: ").append(SignatureUtils.isReleaseBuild());
        JSONObject requestObject = (JSONObject) Utils.toJson(data);

        Map<String, Object> bridgeMap = GalveraNativeBridge.getMap();
        String[] keys = {CONFIG_KEY_ENCODERS_AVC, CONFIG_KEY_ENCODERS_MPEG4, CONFIG_KEY_ENCODERS_AAC};
        for (String key : keys) {
            try
            {
                if (bridgeMap.containsKey(key)) {
                    JSONArray jsonArray = null;
                    // A malformed encoder list throws JSONException and that key is left out of
                    // the request.
                    jsonArray = new JSONArray((String) bridgeMap.get(key));
                    requestObject.put(key, jsonArray);
                }
            } catch (JSONException e) {
            }
        }

        for (String key : settingKeys) {
            try
            {
                if (bridgeMap.containsKey(key)) {
                    // Each settings key the bridge holds is converted with Utils.toJson; a key
                    // that fails is left out.
                    requestObject.put(key, Utils.toJson(bridgeMap.get(key)));
                }
            } catch (JSONException e)
            {
            }
        }

        new StringBuilder("DATA_SENT:  ").append(requestObject.toString());
        return requestObject;
    }
}
