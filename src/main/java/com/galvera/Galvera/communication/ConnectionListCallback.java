/*
 * Turns the outcome of a connection-list request into a "connection_list" message for the web app
 * view held by the given implementation: failures send an "error" field, successes send a
 * "connections" array, progress is ignored, and nothing is sent while webAppView is null.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.ConnectionsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionListCallback implements ConnectionsListener {
    final GalveraWebAppEventImplementation implementation;

    ConnectionListCallback(GalveraWebAppEventImplementation implementation)
    {
        this.implementation = implementation;
    }

    public final void onProgress(long amountWritten) {}

    public final void onFailure(Exception e) {
        // Create error object
        JSONObject data = new JSONObject();
        try {
            // If the exception has no message, org.json drops the key on a null put, so the
            // message then carries an empty object.
            data.put("error", e.getMessage());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Send response
        if (implementation.webAppView != null) implementation.webAppView.sendMessage("connection_list", data);
    }

    public final void onSuccess(Object result)
    {
        // Any result other than a JSONArray makes this cast throw ClassCastException before a
        // message is sent.
        JSONArray jsonArrayResult = (JSONArray) result;
        // Create result object
        JSONObject data = new JSONObject();
        try {
            data.put("connections", jsonArrayResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Send response
        if (implementation.webAppView != null) implementation.webAppView.sendMessage("connection_list", data);
    }
}
