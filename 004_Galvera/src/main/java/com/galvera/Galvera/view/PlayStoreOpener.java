/*
 * Opens a game's store page from whatever activity is in the foreground, then reports the opened
 * game to that activity's overlay. The constructor only picks the mode: a market intent when the
 * game data carries an external id, the browser otherwise. run does the work, so it can be posted
 * to a thread or handler. run tries the chosen mode, with the intent falling back to the game's
 * external URL, then sends a store_open message holding external_id, external_url and play_id. run
 * clears both fields at its end, so each instance supports a single run.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.core.DeviceInfo;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

public final class PlayStoreOpener implements Runnable {
	private GameData gameData = null;
	private OpenMode openMode = null;
	
	public PlayStoreOpener(GameData gameData) {
		OpenMode openMode = null;
		// Intent mode needs both the data and its externalId to be present; anything else is
		// logged and falls to browser mode.
		if(gameData != null && gameData.externalId != null)
			openMode = OpenMode.INTENT;
		else
		{
			GalveraLog.error("Error in gameData: " + gameData);
			openMode = OpenMode.BROWSER;
		}
		final GameData gameData2 = gameData;
		final PlayStoreOpener playStoreOpener = this;
		playStoreOpener.gameData = gameData2;
		playStoreOpener.openMode = openMode;
	}

	public final void run() {
		switch (this.openMode) {
		case INTENT:
			// False here covers both the case with no foreground activity and a startActivity
			// failure; either way the external URL is tried, and that result is not checked.
			if (!PlayStoreOpener.openPlayStore(this.gameData.playId)) {
				GalveraLog.warning("Problems opening playstore in intent, trying browser");
				//fallback to browser
				PlayStoreOpener.openBrowser(this.gameData.externalUrl);
			}
			break;
		case BROWSER:
			if (!PlayStoreOpener.openBrowser(this.gameData.externalUrl)) {
				GalveraLog.warning("Problems opening playstore in browser");
			}
			break;
		}
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("external_id", this.gameData.externalId);
			jsonObject.put("external_url", this.gameData.externalUrl);
			jsonObject.put("play_id", this.gameData.playId);
		}
		catch (Exception ex) {
			GalveraLog.error("Error creating response: " + ex.getMessage());
			return;
		}
		final Activity currentActivity;
		final Overlay overlay;
		// The message is sent only when the foreground activity is an GalveraBaseActivity with
		// an overlay; otherwise it is dropped silently.
		if ((currentActivity = DeviceInfo.getCurrentActivity()) != null && currentActivity instanceof GalveraBaseActivity && (overlay = ((GalveraBaseActivity)currentActivity).getOverlay()) != null) {
			overlay.sendMessage("store_open", jsonObject);
		}
		this.gameData = null;
		this.openMode = null;
	}

	private static boolean openPlayStore(String id) {
		boolean b = false;
		final Activity currentActivity;
		if ((currentActivity = DeviceInfo.getCurrentActivity()) != null) {
			b = true;
			try {
				currentActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + id)));
			}
			catch (Exception ex) {
				GalveraLog.warning("Couldn't start PlayStore intent!");
				b = false;
			}
		}
		return b;
	}

	private static boolean openBrowser(String url) {
		boolean b = false;
		final Activity currentActivity;
		if ((currentActivity = DeviceInfo.getCurrentActivity()) != null) {
			b = true;
			try {
				currentActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			}
			catch (Exception ex) {
				GalveraLog.warning("Couldn't start browser intent!");
				b = false;
			}
		}
		return b;
	}
}
