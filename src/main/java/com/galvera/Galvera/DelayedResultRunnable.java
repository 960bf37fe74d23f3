/*
 * Opens the next Galvera view for a result code once ActivityResultBridge's delayed post runs on
 * the main thread. Each branch passes the bridge as the listener, so the result of the opened view
 * comes back through another delayed post.
 */
package com.galvera.Galvera;

import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.OpenType;

import org.json.JSONObject;

final class DelayedResultRunnable implements Runnable {
	final ActivityResultBridge owner;
	final int resultCode;
	final Bundle data;

	DelayedResultRunnable(ActivityResultBridge owner, int resultCode,
			Bundle bundle) {
		this.owner = owner;
		this.resultCode = resultCode;
		this.data = bundle;
	}

	@Override
	public void run() {
		switch (resultCode) {
		case 50001:
			// A missing "path" key falls back to the configured default path.
			ViewLauncher.openSocial(data.getString("path",
					Config.getConfigValue("kGalveraDefaultPathKey")),
					OpenType.NEW_ACTIVITY, owner);
			break;
		case 50002:
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, owner, 0);
			break;
		case 50003:
			JSONObject videoData = null;
			try {
				// A missing "videoData" key parses as an empty object; malformed JSON is logged
				// and null is passed on to the player.
				videoData = new JSONObject(data.getString("videoData", "{}"));
			} catch (Exception e) {
				GalveraLog.warning("Could not form JSONData");
			}
			
			ViewLauncher.openVideoPlayer(videoData, OpenType.NEW_ACTIVITY, owner);
			break;
		case 50004:
			// A missing "sessionId" key gives null.
			ViewLauncher.openVideoEditor(data.getString("sessionId", null), OpenType.NEW_ACTIVITY, owner);
			
			break;
		default:
			GalveraLog.info("Unhandled resultCode: " + resultCode);
		}
	}
}
