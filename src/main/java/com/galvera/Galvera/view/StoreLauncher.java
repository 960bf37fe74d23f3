package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.GameData;

import org.json.JSONObject;

/**
 * Opens a game's store page, preferring the market intent and falling back to a browser, then
 * reports "store_open" to the current GalveraView. Single-use: run() clears its fields at the
 * end.
 */
public final class StoreLauncher implements Runnable {
    /**
     * Set by the constructor and cleared at the end of run().
     */
    private GameData gameData = null;
    private int launchMode = 0;

    /**
     * A non-null gameData with a non-null externalId selects PLAY_STORE. Anything else logs an
     * error and selects BROWSER. For example, a gameData whose externalId is null but whose
     * externalUrl is set still takes the browser path.
     */
    public StoreLauncher(GameData gameData) {
        int launchMode = PlayStoreOpener.OpenMode.BROWSER;
        if (gameData != null && gameData.externalId != null) {
            launchMode = PlayStoreOpener.OpenMode.PLAY_STORE;
        } else {
            GalveraLog.error("Error in gameData: " + gameData);
        }
        this.gameData = gameData;
        this.launchMode = launchMode;
    }

    public final void run() {
        switch (this.launchMode) {
            // The market intent uses playId, while the mode check looked only at externalId. If
            // the intent cannot start, externalUrl is tried once and that result is not checked.
            case PlayStoreOpener.OpenMode.PLAY_STORE:
                if (!openPlayStore(this.gameData.playId)) {
                    GalveraLog.info("Problems opening playstore in intent, trying browser");
                    openInBrowser(this.gameData.externalUrl);
                    break;
                }
                break;
            case PlayStoreOpener.OpenMode.BROWSER:
                // With a null gameData no browser attempt is made; the method only logs.
                if (this.gameData == null || !openInBrowser(this.gameData.externalUrl)) {
                    GalveraLog.info("Problems opening playstore in browser");
                    break;
                }
                break;
        }
        // If building the payload throws, run() returns here and leaves gameData and launchMode
        // unchanged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("external_id", this.gameData.externalId);
            jsonObject.put("external_url", this.gameData.externalUrl);
            jsonObject.put("play_id", this.gameData.playId);
        } catch (Exception e) {
            GalveraLog.error("Error creating response: " + e.getMessage());
            return;
        }
        // Only a BaseActivity with a non-null GalveraView gets the event. Otherwise it is
        // dropped silently.
        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        if (currentActivity != null && (currentActivity instanceof GalveraBaseActivity)) {
            NativeOverlayView galveraView = ((GalveraBaseActivity) currentActivity).getWebContainer();
            if (galveraView != null) {
                galveraView.sendMessage("store_open", jsonObject);
            }
        }
        // The fields are reset only after the event has been sent or dropped.
        this.gameData = null;
        this.launchMode = 0;
    }

    private static boolean openPlayStore(String appId) {
        boolean returnVal = false;
        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        if (currentActivity != null) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder("market://details?id=").append(appId).toString()));
                currentActivity.startActivity(intent);
                returnVal = true;
            } catch (Exception e) {
                GalveraLog.info("Couldn't start PlayStore intent!");
            }
        }
        return returnVal;
    }

    /**
     * Follows the same pattern as openPlayStore, but passes the raw store URL straight to a VIEW
     * intent.
     */
    private static boolean openInBrowser(String storeUrl) {
        boolean returnVal = false;
        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        if (currentActivity != null) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(storeUrl));
                currentActivity.startActivity(intent);
                returnVal = true;
            } catch (Exception e) {
                GalveraLog.info("Couldn't start browser intent!");
            }
        }
        return returnVal;
    }
}
