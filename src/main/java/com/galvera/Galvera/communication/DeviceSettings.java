/*
 * Holds device settings in a static JSONObject filled from a local file and from a server, and
 * notifies SettingsListener objects when they change. loadSettings first pushes values saved in
 * cache.json back into GalveraNativeBridge. It then registers an instance as key change listener,
 * so later values for cachedKeys are collected and written back to cache.json. Next it reads
 * settings.json and notifies "loaded", and then it always posts device info to the server.
 * SettingsLoadCallback handles the reply: it replaces settings, rewrites settings.json and
 * notifies "updated", or notifies "failed" once retries run out. Until a load succeeds,
 * isFlagEnabled and getSettingObject see the empty object set by the static block.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class DeviceSettings implements KeyChangeListener
{

    /**
     * Listeners that are told of every load, update and failure; addListener appends to this list
     * and nothing here removes from it.
     */
    static ArrayList listeners;

    // Listeners that are dropped after the next notification
    static ArrayList oneShotListeners;

    static boolean settingsLoaded;

    /**
     * Never null after class init, so lookups made before any load return null or false instead of
     * throwing.
     */
    static JSONObject settings;

    /**
     * Failed server requests so far, raised by SettingsLoadCallback. Failures 1 through 5 each
     * raise it and retry; on the 6th failure it is 5, which exceeds 4, so the retries stop.
     */
    static int retryCount;

    private DeviceSettings()
    {
    }

    /**
     * Returns null both for a missing key and for a value that is not a JSON object.
     */
    private static JSONObject readObject(String key)
    {
        if(settings.has(key))
        {
            try
            {
                return settings.getJSONObject(key);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * settings.json in the cache dir, rewritten by SettingsLoadCallback on each successful reply;
     * isDisabled checks for this path with ".disable" appended.
     */
    static String getSettingsPath()
    {
        return (new StringBuilder()).append(FileStorage.getCacheDir()).append("/settings.json").toString();
    }

    private static String getCachePath()
    {
        return (new StringBuilder()).append(FileStorage.getCacheDir()).append("/cache.json").toString();
    }

    /**
     * Marks a recording that went through, as success.json next to the settings file.
     */
    public static void writeSuccessMarker()
    {
        FileStorage.writeText((new StringBuilder()).append(FileStorage.getCacheDir()).append("/success.json").toString(), "SDK_INT:" + Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Only the presence of the settings.json.disable file counts; its content is never read.
     */
    public static boolean isDisabled()
    {
        return FileStorage.exists((new StringBuilder()).append(getSettingsPath()).append(".disable").toString());
    }

    /**
     * Linear scan of cachedKeys that skips null entries.
     */
    private static boolean isCachedKey(String key)
    {
        String cKeys[] = cachedKeys;
        int cLen = cKeys.length;
        for(int i = 0; i < cLen; i++)
        {
            String cKey = cKeys[i];
            if(cKey != null && cKey.equals(key))
                return true;
        }

        return false;
    }

    /**
     * Called through GalveraNativeBridge after loadSettings registers an instance. Values are
     * gathered in the static cachedValues map, so every registered instance adds to the same map.
     */
    public final void onKeyChanged(String key, Object value)
    {
        if(cachedValues == null)
            cachedValues = new HashMap();
        String pkgName;
        // When the changed key is not yet in the map, package_name is fetched again from the
        // bridge so that it is in the file when the file is written; an empty or null name is not
        // stored.
        if(isCachedKey("package_name") && cachedValues != null && !cachedValues.containsKey(key))
        {
            pkgName = GalveraNativeBridge.getString("package_name", "");
            if(pkgName != null && pkgName.length() > 0)
                cachedValues.put("package_name", pkgName);
        }
        if(key != null && isCachedKey(key) && cachedValues != null)
        {
            cachedValues.put(key, value);
            boolean shouldWrite;
            // Only a clientId or EGL_EXTENSIONS change writes the file, and it writes every value
            // gathered so far. For example, a GL_VENDOR change alone stays in memory until one of
            // those two keys changes.
            if(key.equals("clientId") || key.equals("EGL_EXTENSIONS"))
                shouldWrite = true;
            else
                shouldWrite = false;
            // Persist the collected values once the key ones are known
            if(shouldWrite)
            {
                FileStorage.exists(getCachePath());
                String cacheKeys;
                JSONObject map;
                try
                {
                    // If the map cannot be turned into JSON, or its text is empty, cache.json
                    // keeps its old content.
                    map = new JSONObject(cachedValues);
                }
                catch(Exception e)
                {
                    map = null;
                }
                if(map != null)
                {
                    cacheKeys = map.toString();
                    if(cacheKeys != null && cacheKeys.length() > 0)
                        FileStorage.writeText(getCachePath(), cacheKeys);
                }
            }
        }
    }

    /**
     * Logs the server's "debug" text line by line under the tag GalveraServer. A missing key or
     * null object logs nothing.
     */
    static void logDebugMessages(JSONObject setObj)
    {
        if(setObj != null){

            String debugText;
            try{
                debugText = setObj.getString("debug");
            }catch (JSONException exception){
                debugText = "";
            }
            if(debugText.length() > 0){
                String arr[] = debugText.split("\\n");
                int lens = arr.length;
                for(int k = 0; k < lens; k++)
                {
                    String line = arr[k];
                    Log.d("GalveraServer", line);
                }

            }
        }
    }

    /**
     * Builds the POST body for the settings request. It holds Build fields under system property
     * style names, a constant "debug" true and "build" "1210", then native values from
     * GalveraNativeBridge.getMap.
     */
    private static JSONObject buildDeviceInfo()
    {
        String key;
        HashMap map;
        Map nativeMap;
        JSONObject ret;
        String keys[];
        int n;
        int k;

        map = new HashMap();
        map.put("debug", Boolean.valueOf(true));
        map.put("ro.bootloader", Build.BOOTLOADER);
        map.put("ro.build.date.utc", Long.valueOf(Build.TIME));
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
        map.put("ro.build.version.sdk", Integer.valueOf(Build.VERSION.SDK_INT));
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
        map.put("build", "1210");
        ret = (JSONObject)Utils.toJson(map);
        nativeMap = GalveraNativeBridge.getMap();
        keys = new String[] {
            "encoder-avc", "encoder-mpeg4", "encoder-aac"
        };
        n = keys.length;
        // Each encoder value must be JSON array text. A key that is missing, or text that does not
        // parse, leaves that key out without stopping the request.
        for(k = 0; k < n;k++)
        {
            key = keys[k];
            try
            {
            if(nativeMap.containsKey(key))
                ret.put(key, new JSONArray((String)nativeMap.get(key)));
            else
                (new StringBuilder("Data not ready for key: ")).append(key).toString();
            }
            catch(JSONException ie2)
            {

            }

        }

        keys = cachedKeys;
        n = keys.length;
        // Values for cachedKeys are added only when the native map already has them, so a request
        // sent early may lack some of them.
        for(k = 0; k < n;k++)
        {
            key = keys[k];
            try
            {
            if(nativeMap.containsKey(key))
                ret.put(key, Utils.toJson(nativeMap.get(key)));
            else
                (new StringBuilder("Data not ready for key: ")).append(key).toString();
            }
            catch(JSONException ie)
            {
                
            }
           }
        return ret;
    }

    static void requestSettings()
    {
        JSONObject body = buildDeviceInfo();
        // The URL is the configured API base plus "android/settings". Each retry calls this method
        // again, so the body is rebuilt from current native values every time.
        HttpHelper.executeJson(HttpMethod.POST, (new StringBuilder()).append(Config.getConfigValue("kGalveraAPIURLKey")).append("android/settings").toString(), body, new SettingsLoadCallback());
    }

    private static void notifySettingsLoaded()
    {
        // Regular listeners are notified before one-shot ones. Clearing the one-shot list
        // afterwards means each one-shot listener hears only the first of loaded, updated or
        // failed.
        for(Object listener : listeners)
            ((SettingsListener)listener).onSettingsLoaded();

        for(Object listener : oneShotListeners)
            ((SettingsListener)listener).onSettingsLoaded();
        oneShotListeners.clear();
    }

    static void notifySettingsUpdated()
    {
        for(Object listener : listeners)
            ((SettingsListener)listener).onSettingsUpdated();

        for(Object listener : oneShotListeners)
            ((SettingsListener)listener).onSettingsUpdated();
        oneShotListeners.clear();
    }

    static void notifySettingsFailed()
    {
        for(Object listener : listeners)
            ((SettingsListener)listener).onSettingsFailed();

        for(Object listener : oneShotListeners)
            ((SettingsListener)listener).onSettingsFailed();
        oneShotListeners.clear();
    }

    public static void loadSettings()
    {

        JSONObject cached;
        cached = null;

        if(FileStorage.exists(getCachePath())){

            try
            {
                // An unreadable or malformed cache file leaves cached null, and nothing is restored.
                cached = new JSONObject(FileStorage.readText(getCachePath(), false));
            }
            catch(Exception e)
            {

            }

            // Each cached key present in the file is pushed to the bridge, and clientId is also
            // copied into ClientConfig.clientId. An error on one key skips only that key.
            if(cached != null){

                int scLen = cachedKeys.length;
                for(int i = 0; i < scLen; i++){
                    String key = cachedKeys[i];
                    if(cached.has(key)){
                        try{
                            GalveraNativeBridge.setObject(key, cached.get(key));
                            if(key.equals("clientId")){
                                ClientConfig.clientId = cached.getString(key);

                            }
                        }catch(Exception exception){
                            (new StringBuilder("Error reading key: ")).append(key).toString();
                        }

                    }
                }

            }
        }

        // Every call to loadSettings registers another instance.
        GalveraNativeBridge.addKeyChangeListener(new DeviceSettings());

        String formatted = FileStorage.readText(getSettingsPath(), true);
        // A readable settings.json lets listeners get onSettingsLoaded from stored values before
        // the server replies; a file that does not parse sends no notification.
        if(formatted != null){
            try{
                settingsLoaded = true;
                settings = new JSONObject(formatted);
                logDebugMessages(settings);
                notifySettingsLoaded();
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // The server request is sent whether or not the file loaded; its reply comes later through
        // SettingsLoadCallback.
        requestSettings();
        return;

    }

    public static void addListener(SettingsListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Gives false for a missing key or a value that getBoolean cannot read as a boolean.
     */
    private static boolean readFlag(String key)
    {
        boolean value = false;
        if(settings.has(key))
            try
            {
                value = settings.getBoolean(key);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

        return value;
    }

    public static boolean isFlagEnabled(String key)
    {
        return readFlag(key);
    }

    public static JSONObject getSettingObject(String key)
    {
        return readObject(key);
    }

    /**
     * Runs before any static method, so the lists and settings are never null when they are first
     * used.
     */
    static 
    {
        listeners = new ArrayList();
        oneShotListeners = new ArrayList();
        settingsLoaded = false;
        settings = new JSONObject();
        retryCount = 0;
    }

    /**
     * Created on the first key change and shared by all instances.
     */
    private static HashMap cachedValues = null;

    // Keys kept in the local cache file and restored on startup
    private static String cachedKeys[] = {
            "package_name", "clientId", "GL_VENDOR", "GL_VERSION", "GL_EXTENSIONS", "EGL_VENDOR", "EGL_VERSION", "EGL_CLIENT_APIS", "EGL_EXTENSIONS"
    };



}
