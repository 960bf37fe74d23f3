/*
 * Background startup job for settings. It restores cached device values and starts encoding unless
 * that is disabled. It then reads the saved settings file into SettingsStore and notifies
 * listeners, and finally hands the device-info upload to the main thread.
 */
package com.galvera.Galvera.communication;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.core.FileStorage;
import com.galvera.Galvera.encoding.EncodingManager;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsLoader implements Runnable {

    public final void run() {

        SettingsStore.load();
        if (!SettingsStore.isDisabled()) {
            EncodingManager.initialize();
        }
        // Registering a SettingsStore instance lets later native key changes be collected into the
        // cache file.
        GalveraNativeBridge.addKeyChangeListener(new SettingsStore());

        String data = FileStorage.read(SettingsStore.getSettingsPath(), true);

        if (data != null) {
        	try {
        		SettingsStore.loaded = true;
                SettingsStore.settings = new JSONObject(data);
                SettingsStore.logDebug(SettingsStore.settings);
                SettingsStore.notifyListeners();
        	} catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SettingsUploader());
        SettingsStore.loaderThread = null;
    }
}
