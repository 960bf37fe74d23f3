/*
 * Main-thread step after loading: posts SettingsStore.buildDeviceInfo to the settings URL, and a
 * SettingsResponseHandler holding this uploader handles the reply.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.ApiRequest;
import com.galvera.Galvera.communication.http.RequestMethod;

import org.json.JSONObject;

final class SettingsUploader
        implements Runnable {
    public final void run() {
    	JSONObject device = SettingsStore.buildDeviceInfo();
    	ApiRequest.send(RequestMethod.POST, SettingsStore.getSettingsUrl(), device, new SettingsResponseHandler(this));
    }
}
