package com.galvera.Galvera.communication;

import com.galvera.Galvera.account.ConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the web app's add_connection with the service name, plus "error" when connecting
 * failed.
 */
final class ConnectionCallback implements ConnectionListener {
    final GalveraWebAppEventImplementation owner;
    final JSONObject data;

    ConnectionCallback(GalveraWebAppEventImplementation owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    public final void onConnected() {
        if (owner.webAppView != null) {
            owner.webAppView.sendMessage("add_connection", data);
        }
    }

    public final void onError(Exception error) {
        try {
            data.put("error", error.getMessage());
        } catch (JSONException e) {
        }
        if (owner.webAppView != null) {
            owner.webAppView.sendMessage("add_connection", data);
        }
    }
}
