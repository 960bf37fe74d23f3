/*
 * Opens a game's Play Store page once, then reports it to the web layer. The constructor picks the
 * market-intent route when the game data and its externalId exist, and the browser route
 * otherwise. run falls back from intent to browser on failure, then sends a store_open event with
 * the ids and store URL to the current GalveraWebActivity's web container. Fields are cleared at
 * the end, so a second run only logs an error and returns.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.DeveloperSettings;

import org.json.JSONObject;

/**
 * Runnable that opens PlayStore
 */
public final class PlayStoreOpener implements Runnable
{
    private GameData gameData = null;
    private PlayStoreOpenMode openMode = null;

    public PlayStoreOpener(GameData gameData)
    {
        PlayStoreOpenMode mode = PlayStoreOpenMode.BROWSER;
        // externalId decides the mode, while the intent itself is built from playId. Null data
        // still yields an opener, whose run returns right after logging.
        if (gameData == null || gameData.externalId == null)
        {
            GalveraLog.warning("Error in gameData: " + gameData);
        }
        else
        {
            mode = PlayStoreOpenMode.INTENT;
        }
        this.gameData = gameData;
        this.openMode = mode;
    }

    public final void run()
    {
        if (gameData == null)
        {
            GalveraLog.error("Problems opening playstore, no game data");
            return;
        }
        switch (this.openMode)
        {
            case INTENT:
                // A failed intent, for instance with no current activity, retries with storeUrl;
                // the browser attempt's result is not looked at here.
                if (!openPlayStoreIntent(gameData.playId))
                {
                    GalveraLog.error("Problems opening playstore in intent, trying browser");
                    openPlayStoreBrowser(gameData.storeUrl);
                }
                break;
            case BROWSER:
                if (!openPlayStoreBrowser(gameData.storeUrl))
                {
                    GalveraLog.error("Problems opening playstore in browser");
                }
                break;
            default:
                break;
        }

        JSONObject responseData = new JSONObject();
        // If building the JSON throws, run returns before the event is sent and before the fields
        // are cleared.
        try
        {
            responseData.put("external_id", this.gameData.externalId);
            responseData.put("external_url", this.gameData.storeUrl);
            responseData.put("play_id", this.gameData.playId);
        }
        catch (Exception e)
        {
            GalveraLog.warning("Error creating response: " + e.getMessage());
            return;
        }
        Activity currentActivity = DeveloperSettings.getCurrentActivity();
        // The event goes out only when the current activity is a GalveraWebActivity with a
        // container; otherwise the store still opened but no page is told.
        if (currentActivity != null && currentActivity instanceof GalveraWebActivity)
        {
            WebViewContainer webContainer = ((GalveraWebActivity) currentActivity).getWebContainer();
            if (webContainer != null)
            {
                webContainer.sendEvent("store_open", responseData);
            }
        }

        // Unset member objects
        gameData = null;
        openMode = null;
    }

    /**
     * Returns true only when a current activity exists and startActivity did not throw. For
     * example, when no app handles the market scheme, the exception is caught and false is
     * returned.
     */
    private static boolean openPlayStoreIntent(String playId)
    {
        Activity currentActivity = DeveloperSettings.getCurrentActivity();
        if (currentActivity != null)
        {
            try
            {
                currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playId)));
            }
            catch (Exception e)
            {
                GalveraLog.error("Couldn't start PlayStore intent!");
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Same contract as openPlayStoreIntent, with storeUrl parsed as given as the target.
     */
    private static boolean openPlayStoreBrowser(String storeUrl)
    {
        Activity currentActivity = DeveloperSettings.getCurrentActivity();
        if (currentActivity != null)
        {
            try
            {
                currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
            }
            catch (Exception e)
            {
                GalveraLog.error("Couldn't start browser intent!");
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

}
