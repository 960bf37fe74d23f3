/*
 * Loads, caches and serves the SDK's remote settings, and decides whether recording may run.
 * startLoading runs a background thread that restores failsafe.json, replays cache.json into
 * GalveraNativeBridge, registers an instance as the bridge's key listener and reads settings.json.
 * It then posts a server fetch to the main looper, and the fetch result replaces the static
 * settings object and is written back to disk. Members of listeners hear of every outcome, while
 * members of pendingListeners are told once and then dropped. isEnabled combines the loaded
 * settings with the failsafe counter and the success.json marker to turn recording off after an
 * SDK or OS change or while a crash count is pending.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvera.Galvera.utils.FileUtils;
import com.galvera.Galvera.utils.SignatureCheck;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.ConfigKeys;
import com.galvera.Galvera.JsonConverter;
import com.galvera.Galvera.encoding.EncoderConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi"})
public final class SettingsManager implements GalveraNativeBridge.KeyChangeListener {

    // Persistent listeners; addListener appends here and every notify method calls them.
    static ArrayList<SettingsListener> listeners = new ArrayList<>();
    // One-shot listeners: each notify method calls them and then clears the list.
    static ArrayList<SettingsListener> pendingListeners = new ArrayList<>();

    // Set once settings.json parses or the server returns settings; a failed fetch triggers
    // onRefresh only while this is still false.
    static boolean settingsLoaded = false;
    // Current settings, replaced wholesale (never merged) by the disk read and by each successful
    // server response; the get*Setting helpers read from it.
    static JSONObject settings = new JSONObject();

    // Parsed failsafe.json, holding the crash counter under key "1561"; setFailsafeCount updates
    // it and rewrites the file.
    private static JSONObject failsafeData = new JSONObject();
    private static JSONObject cacheData = new JSONObject();

    // Copy of the counter taken at load time and read by isEnabled; setFailsafeCount does not
    // touch it, which is why isEnabled resets it itself.
    private static int failsafeCount = 0;
    static int retryCount = 0;

    private static Thread loaderThread = null;
    // Tracked bridge values seen by onKeyChanged, created lazily and serialized to cache.json.
    private static HashMap<String, Object> bridgeValues = null;

    // Bridge keys that are cached to disk, replayed by loadCache and copied into the
    // collectBuildProps output.
    private static String[] bridgeKeys = new String[]{"package_name", "GL_VENDOR", "GL_VERSION", "GL_EXTENSIONS", "EGL_VENDOR", "EGL_VERSION", "EGL_CLIENT_APIS", "EGL_EXTENSIONS"};

    private SettingsManager() {
    }

    static String getSettingsPath() {
        return FileUtils.getFilesDir() + "/settings.json";
    }

    private static String getCachePath() {
        return FileUtils.getFilesDir() + "/cache.json";
    }

    private static String getFailsafePath() {
        return FileUtils.getFilesDir() + "/failsafe.json";
    }

    private static String getSuccessPath() {
        return FileUtils.getFilesDir() + "/success.json";
    }

    // The marker file lives in the data directory, not the files directory, and its presence skips
    // both EncoderConfig.apply at start and the server fetch.
    public static boolean isSettingsDisabled() {
        return FileUtils.exists(FileUtils.getDataDir() + "/settings.json.disable");
    }

    // Linear scan of bridgeKeys; a null key matches nothing and returns false.
    private static boolean isTrackedKey(String key) {
        String[] keys = bridgeKeys;
        int length2 = keys.length;
        for (int i = 0; i < length2; i++) {
            String str = keys[i];
            if (str != null && str.equals(key)) {
                return true;
            }
        }
        return false;
    }

    // Called by GalveraNativeBridge for each changed key. A true "failsafe" value resets the
    // stored crash counter to 0. Tracked keys are recorded, and the arrival of EGL_EXTENSIONS
    // writes every recorded value to cache.json so loadCache can push them back into the bridge on
    // the next start.
    @Override
    public final void onKeyChanged(String key, Object value) {
        if (bridgeValues == null) {
            bridgeValues = new HashMap<>();
        }
        if (key != null && key.equals("failsafe") && ((Boolean) value).booleanValue()) {
            setFailsafeCount(0);
        }
        // Whenever the incoming key is new to the map, package_name is backfilled from the bridge
        // so the cache includes it even if no package_name change was reported.
        if (isTrackedKey("package_name") && bridgeValues != null && !bridgeValues.containsKey(key)) {
            String string = GalveraNativeBridge.getString("package_name", "");
            if (string != null && string.length() > 0) {
                bridgeValues.put("package_name", string);
            }
        }
        if (key != null && isTrackedKey(key) && bridgeValues != null) {
            bridgeValues.put(key, value);
            // EGL_EXTENSIONS is the only trigger for a cache write; keys recorded after it reach
            // disk only on the next EGL_EXTENSIONS change.
            if (key.equals("EGL_EXTENSIONS")) {
                FileUtils.exists(getCachePath());
                JSONObject jSONObject = null;
                // A conversion failure leaves jSONObject null, and the write below is skipped.
                try {
                    jSONObject = new JSONObject(bridgeValues);
                } catch (Exception e) {
                }
                String content;
                if (jSONObject != null && (content = jSONObject.toString()) != null && content.length() > 0) {
                    FileUtils.write(getCachePath(), content);
                }
            }
        }
    }

    // Reverse of the cache write in onKeyChanged: each bridge key present in cache.json is set on
    // the bridge. A missing or unparsable file does nothing, and a key whose set fails is skipped
    // without stopping the others.
    public static void loadCache() {
        if (FileUtils.exists(getCachePath())) {
            JSONObject jSONObject = null;
            try {
                jSONObject = new JSONObject(FileUtils.read(getCachePath(), false));
            } catch (Exception e) {
            }
            if (jSONObject == null) {
                return;
            }
            String[] keys = bridgeKeys;
            int length = keys.length;
            for (int i = 0; i < length; i++) {
                String str = keys[i];
                if (jSONObject.has(str)) {
                    try {
                        GalveraNativeBridge.setObject(str, jSONObject.get(str));
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    // success.json marks a run that got this far. While it exists, isEnabled will not enter
    // failsafe mode; it is deleted on an SDK build or OS release change.
    public static void writeSdkVersion() {
        FileUtils.write(getSuccessPath(), "SDK_INT:" + Integer.toString(Build.VERSION.SDK_INT));
    }

    // Logs the "debug" string one line per Log.d call under tag GalveraServer; a missing key
    // leaves str empty and nothing is logged.
    private static void printDebug(JSONObject obj) {
        if (obj == null) {
            return;
        }
        String str = "";
        try {
            str = obj.getString("debug");
        } catch (JSONException e) {
        }
        if (str.length() > 0) {
            String[] split = str.split("\\n");
            int length = split.length;
            for (int i = 0; i < length; i++) {
                Log.d("GalveraServer", split[i]);
            }
        }
    }

    // Builds the device report from Build fields under system-property names, the build literal,
    // the signature state, encoder lists from the bridge map and the tracked bridge keys, all
    // converted through JsonConverter. An entry that fails to convert is left out on its own.
    static JSONObject collectBuildProps() {
        HashMap hashMap = new HashMap();
        hashMap.put("debug", true);
        hashMap.put("ro.bootloader", Build.BOOTLOADER);
        hashMap.put("ro.build.date.utc", Build.TIME);
        hashMap.put("ro.build.display.id", Build.DISPLAY);
        hashMap.put("ro.build.fingerprint", Build.FINGERPRINT);
        hashMap.put("ro.build.host", Build.HOST);
        hashMap.put("ro.build.id", Build.ID);
        hashMap.put("ro.build.tags", Build.TAGS);
        hashMap.put("ro.build.type", Build.TYPE);
        hashMap.put("ro.build.user", Build.USER);
        hashMap.put("ro.build.version.codename", Build.VERSION.CODENAME);
        hashMap.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
        hashMap.put("ro.build.version.release", Build.VERSION.RELEASE);
        hashMap.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
        hashMap.put("ro.hardware", Build.HARDWARE);
        hashMap.put("ro.product.board", Build.BOARD);
        hashMap.put("ro.product.brand", Build.BRAND);
        hashMap.put("ro.product.cpu.abi", Build.CPU_ABI);
        hashMap.put("ro.product.cpu.abi2", Build.CPU_ABI2);
        hashMap.put("ro.product.device", Build.DEVICE);
        hashMap.put("ro.product.manufacturer", Build.MANUFACTURER);
        hashMap.put("ro.product.model", Build.MODEL);
        hashMap.put("ro.product.name", Build.PRODUCT);
        hashMap.put("build", "1561");
        hashMap.put("signed", SignatureCheck.isSigned());
        hashMap.put("bypassBlacklist", false);
        new StringBuilder("SIGNED: ").append(SignatureCheck.isSigned());
        JSONObject jSONObject = (JSONObject) JsonConverter.toJson(hashMap);
        Map map = GalveraNativeBridge.getMap();
        // Encoder entries sit in the bridge map as JSON array text; each one is parsed back to a
        // JSONArray, and a malformed one is skipped.
        for (String key : new String[]{"encoder-avc", "encoder-mpeg4", "encoder-aac"}) {
            try {
                if (map.containsKey(key)) {
                    jSONObject.put(key, new JSONArray((String) map.get(key)));
                }
            } catch (JSONException e) {
            }
        }
        String[] keys = bridgeKeys;
        int length2 = keys.length;
        for (int i = 0; i < length2; i++) {
            String str = keys[i];
            try {
                if (map.containsKey(str)) {
                    jSONObject.put(str, JsonConverter.toJson(map.get(str)));
                }
            } catch (JSONException e2) {
            }
        }
        new StringBuilder("DATA_SENT:  ").append(jSONObject.toString());
        return jSONObject;
    }

    // Persistent listeners are called first, then the one-shot ones, which are then dropped.
    private static void notifyListenersReady() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((SettingsListener) it.next()).onReady();
        }
        it = pendingListeners.iterator();
        while (it.hasNext()) {
            ((SettingsListener) it.next()).onReady();
        }
        pendingListeners.clear();
    }

    // Disk state is read on the new thread, so onReady from a disk load is delivered on that
    // thread; only the server request is posted to the main looper.
    public static void startLoading() {
        loaderThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                String failsafeContent = FileUtils.read(SettingsManager.getFailsafePath(), true);
                if (failsafeContent != null) {
                    try {
                        SettingsManager.failsafeData = new JSONObject(failsafeContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Must come after failsafe.json is parsed, because getFailsafeCount reads
                // failsafeData.
                SettingsManager.failsafeCount = SettingsManager.getFailsafeCount();
                SettingsManager.loadCache();
                if (!SettingsManager.isSettingsDisabled()) {
                    EncoderConfig.apply();
                }
                GalveraNativeBridge.addKeyChangeListener(new SettingsManager());
                FileUtils.createDir(SettingsManager.getSettingsPath());
                String setttingsContent = FileUtils.read(SettingsManager.getSettingsPath(), true);
                // A missing or unparsable file leaves settingsLoaded false, so no onReady is sent
                // from here.
                if (setttingsContent != null) {
                    try {
                        SettingsManager.settings = new JSONObject(setttingsContent);
                        SettingsManager.settingsLoaded = true;
                        SettingsManager.printDebug(SettingsManager.settings);
                        SettingsManager.notifyListenersReady();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (!SettingsManager.isSettingsDisabled()) {
                                GalveraServer.getSettings(SettingsManager.getSettingsUrl(), new SettingsCallback() {
                                    @Override
                                    public final void onSettings(JSONObject json, JSONException e) {
                                        // On success the response replaces settings entirely, is
                                        // saved to settings.json, and every top-level key is
                                        // reported as changed. On failure onRefresh fires only
                                        // when nothing was loaded from disk, so a failed fetch
                                        // after a good disk read is silent.
                                        if (e == null && json != null) {
                                            SettingsManager.settingsLoaded = true;
                                            SettingsManager.settings = json;
                                            SettingsManager.printDebug(SettingsManager.settings);
                                            SettingsManager.saveSettings();
                                            ArrayList<String> changedKeys = new ArrayList<>();
                                            Iterator<String> keyIterator = json.keys();
                                            while (keyIterator.hasNext()) {
                                                changedKeys.add(keyIterator.next());
                                            }
                                            SettingsManager.notifySettingsChanged(changedKeys.toArray(new String[changedKeys.size()]));
                                        } else if (!SettingsManager.settingsLoaded) {
                                            SettingsManager.notifyRefresh();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                // Cleared when the thread's disk work ends; the posted fetch may still be pending
                // at that point.
                loaderThread = null;
            }
        });

        loaderThread.start();
    }

    public static void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    // Returns false when the key is missing or its value cannot be read as a boolean.
    private static boolean getBoolSetting(String key) {
        if (settings.has(key)) {
            try {
                return settings.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static String getStringSetting(String key, String fallback) {
        if (settings.has(key)) {
            try {
                return settings.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    // org.json coerces numeric strings, so a stored "1561" string still reads as 1561; other
    // unreadable values fall back.
    private static int getIntSetting(String key, int fallback) {
        if (settings.has(key)) {
            try {
                return settings.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    private static JSONObject getJsonSetting(String key) {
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
        return getJsonSetting(key);
    }

    // Starts from recording-enabled (false when missing), then applies three checks, each of which
    // can force false. Example: recording-enabled true, build 1561, a release equal to the
    // device's, no success.json and a failsafe count of 2 gives false (failsafe mode); the same
    // case with success.json present gives true.
    public static boolean isEnabled() {
        boolean enabled = true;
        if (!(getBoolSetting("recording-enabled"))) {
            enabled = false;
        }
        int SDK_INT = Integer.parseInt("1561");
        // A missing build counts as equal; any other stored build disables recording and deletes
        // success.json.
        int existingSdk = getIntSetting("build", SDK_INT);
        if (enabled && existingSdk != SDK_INT) {
            GalveraLog.info(new StringBuilder("SDK version changed (").append(existingSdk).append("/").append(SDK_INT).append("), ignoring cached settings").toString());
            if (FileUtils.exists(getSuccessPath())) {
                FileUtils.delete(getSuccessPath());
            }
            enabled = false;
        }
        String RELEASE = Build.VERSION.RELEASE;
        // An OS release change disables this call and resets the counter both on disk and in the
        // static copy, so the next start reads a count of 0.
        String existingRelease = getStringSetting("ro.build.version.release", RELEASE);
        if (enabled && !existingRelease.equals(RELEASE)) {
            GalveraLog.info(new StringBuilder("Android OS upgraded (").append(existingRelease).append("/").append(RELEASE).append("), ignoring cached settings").toString());
            enabled = false;
            setFailsafeCount(0);
            failsafeCount = 0;
        }
        // Read after the possible reset, so after an OS change the failsafe check below cannot
        // fire.
        int storedFailsafeCount = failsafeCount;
        if (!existingRelease.equals(RELEASE) && FileUtils.exists(getSuccessPath())) {
            FileUtils.delete(getSuccessPath());
        }
        // Failsafe applies only when the release is unchanged, success.json is absent, nothing
        // above has disabled recording and the counter is above zero.
        if (!(!existingRelease.equals(RELEASE) || FileUtils.exists(getSuccessPath()) || !enabled || storedFailsafeCount <= 0)) {
            GalveraLog.info("Galvera failsafe mode enabled, limited functionality enabled to avoid potential crashes");
            enabled = false;
        }
        return enabled;
    }

    private static int getStoredInt(String key) {
        if (failsafeData.has(key)) {
            try {
                return failsafeData.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    // The counter is stored under key "1561", so a failsafe.json without that key reads as 0.
    public static int getFailsafeCount() {
        return getStoredInt("1561");
    }

    // A count of 0 resets the counter; any other value is added to the stored one: stored 2 with
    // count 1 stores 3, and with count -1 stores 1. The file is rewritten on every call, failures
    // are swallowed, and the failsafeCount field is left unchanged.
    public static void setFailsafeCount(int count) {
        try {
            String SDK_INT = "1561";
            int stored = getStoredInt("1561");
            if (count != 0) {
                count += stored;
            }
            try {
                failsafeData.put(SDK_INT, count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FileUtils.write(getFailsafePath(), failsafeData.toString());
        } catch (Exception e) {
        }
    }

    // Plain concatenation, so the configured base URL needs its trailing slash for the path to
    // join.
    private static String getSettingsUrl() {
        return ConfigKeys.get("kGalveraAPIURLKey") + "android/settings";
    }

    private static void saveSettings() {
        FileUtils.write(getSettingsPath(), settings.toString());
    }

    // Every listener receives the same key array; one-shot listeners are dropped afterward.
    private static void notifySettingsChanged(String[] keys) {
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged(keys);
        }
        for (SettingsListener listener : pendingListeners) {
            listener.onSettingsChanged(keys);
        }
        pendingListeners.clear();
    }

    private static void notifyRefresh() {
        for (SettingsListener listener : listeners) {
            listener.onRefresh();
        }
        for (SettingsListener listener : pendingListeners) {
            listener.onRefresh();
        }
        pendingListeners.clear();
    }

    // Loader callbacks: onReady after a disk load, onSettingsChanged with all keys after a server
    // load, and onRefresh when the server fails and nothing was loaded.
    public interface SettingsListener {
        void onReady();
        void onRefresh();
        void onSettingsChanged(String[] strArr);
    }
}
