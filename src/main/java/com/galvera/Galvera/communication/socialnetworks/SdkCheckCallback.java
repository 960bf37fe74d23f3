/*
 * Turns the server's reply about the Facebook SDK flag into a single boolean for
 * SdkEnabledListener.
 */
package com.galvera.Galvera.communication.socialnetworks;

import com.galvera.Galvera.communication.http.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SdkCheckCallback implements ApiCallback {
    final SdkEnabledListener listener;

    SdkCheckCallback(SdkEnabledListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onProgress(long completedBytes) { }

    @Override
    public final void onFailure(Exception exc) {

        listener.onResult(false);
    }

    @Override
    public final void onSuccess(Object responseObject) {
        JSONObject response = (JSONObject) responseObject;
        try {
            // The reply is cast to a JSONObject. A missing field, a network failure or a value
            // that is not a boolean all report false.
            listener.onResult(response.has("facebook_sdk_enabled") && response.getBoolean("facebook_sdk_enabled"));
        } catch(JSONException e) {
            listener.onResult(false);
        }
    }
}
