package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.GalveraLog;

import org.json.JSONObject;

/**
 * Runnable that opens a game's store page once and then reports a "store_open" event; after a
 * completed run the game data is cleared, so a second run opens nothing.
 */
public final class PlayStoreOpener implements Runnable {

	public final static class OpenMode {
		public final static int
			PLAY_STORE = 1,
			BROWSER = 2;

		private final static int[] VALUES = {
			PLAY_STORE,
			BROWSER
		};
		private OpenMode() {}
		public static int[] values() { return VALUES.clone(); }
	}
	private GameData gameData = null;
	private int state = 0;
	public PlayStoreOpener (GameData data) {
		// The mode defaults to BROWSER; PLAY_STORE is chosen only when data and its externalId are
		// present. A null data still ends in BROWSER mode, but run() then opens and sends nothing.
		state = OpenMode.BROWSER;
		if (data != null && data.externalId != null) {
			state = OpenMode.PLAY_STORE;
		} else {
			GalveraLog.warning("Error in gameData: " + data);
		}
		gameData = data;
	}

	@Override
	public void run() {
		if (gameData == null) return;
		switch (state) {
			case OpenMode.PLAY_STORE:
				// If the market intent cannot start, or no activity is current, it falls back to
				// the external URL in a browser.
				if (!openPlayStore(gameData.playId)) {
					GalveraLog.info("Problems opening playstore in intent, trying browser");
					openBrowser(gameData.externalUrl);
				}
				break;
				
			case OpenMode.BROWSER:
				if (!openBrowser(gameData.externalUrl)) {
					GalveraLog.info("Problems opening playstore in browser");
				}
				break;
		}
		
		// The event is built and sent whether or not either open attempt succeeded.
		JSONObject response = new JSONObject();
		try {
			response.put("external_id", gameData.externalId);
			response.put("external_url", gameData.externalUrl);
			response.put("play_id", gameData.playId);
		} catch (Exception err) {
			GalveraLog.warning("Error creating response: " + err.getMessage());
			// Returning here skips the reset below, so gameData and state keep their values.
			return;
		}
		
		// Send event if current activity is an Galvera activity
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		if (activity != null && activity instanceof GalveraBaseActivity) {
			NativeOverlayView eventSink = ((GalveraBaseActivity)activity).getWebContainer();
			if (eventSink != null) eventSink.sendMessage("store_open", response);
		}
		
		// Clearing state to 0 matches no case in the switch, and a repeated run() finds gameData
		// null and returns.
		gameData = null;
		state = 0;
	}
	
	/**
	 * Returns false when no activity is current or startActivity throws, so the caller can fall
	 * back.
	 */
	private static boolean openPlayStore(String playId) {
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		if (activity != null) {
			try {
				activity.startActivity(new Intent(
					Intent.ACTION_VIEW, Uri.parse("market://details?id="+playId)));
			} catch (Exception err) {
				GalveraLog.info("Couldn't start PlayStore intent!");
				return false;
			}
			return true;
		}
		return false;
	}
	private static boolean openBrowser(String data) {
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		if (activity != null) {
			try {
			    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
			} catch (Exception err) {
				GalveraLog.info("Couldn't start browser intent!");
				return false;
			}
			return true;
		}
		return false;
	  }
}
