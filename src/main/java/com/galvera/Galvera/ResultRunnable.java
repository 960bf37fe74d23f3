/*
 * Turns a result code and its Bundle into the next view for an ActivityResultBridge. Each of four
 * codes opens the social path, sharing modal, video player or video editor in a new activity, with
 * the adapter as listener, and any other code is only logged.
 */
package com.galvera.Galvera;

import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

final class ResultRunnable implements Runnable {
	final ActivityResultBridge adapter;
	final int resultCode;
	final Bundle data;
	ResultRunnable(ActivityResultBridge adapter, int resultCode, Bundle data) {
		this.adapter = adapter;
		this.resultCode = resultCode;
		this.data = data;
	}
	@Override
	public final void run() {
		String path;
		switch (resultCode) {
			case 50001:
				// If the path extra is missing, the configured default path value is used.
				path = data.getString("path", Config.getConfigValue("kGalveraDefaultPathKey"));
				ViewLauncher.openSocial(path, OpenType.NEW_ACTIVITY, adapter);
				break;
			case 50002:
				ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, adapter, 0);
				break;
			case 50003:
				JSONObject videoData = null;
				try {
					// A missing videoData extra parses as an empty object. If parsing fails,
					// videoData stays null and is still passed to the player.
					videoData = new JSONObject(data.getString("videoData", "{}"));
				} catch (Exception e) {
					GalveraLog.warning("Could not form JSONData");
				}
				ViewLauncher.openVideoPlayer(videoData, OpenType.NEW_ACTIVITY, adapter);
				break;
			case 50004:
				// sessionId is null when the extra is absent, and that null is passed on to the
				// editor.
				String sessionId = data.getString("sessionId", null);
				ViewLauncher.openVideoEditor(sessionId, OpenType.NEW_ACTIVITY, adapter);
				break;
			default:
				GalveraLog.info("Unhandled resultCode: " + resultCode);
				break;
		}
	}
}
