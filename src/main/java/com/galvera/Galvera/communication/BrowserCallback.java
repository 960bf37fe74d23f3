package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Answers the web app's open_browser, with the id it gave, once the browser is closed.
 */
final class BrowserCallback implements ActivityResultListener {
    final GalveraWebAppEventImplementation owner;
    final JSONObject data;

    BrowserCallback(GalveraWebAppEventImplementation owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    public final void onActivityResult(int resultCode, Intent intent, Bundle extras) {
        if (owner.webAppView != null) {
            owner.webAppView.sendMessage("open_browser", data);
        }
    }
}
