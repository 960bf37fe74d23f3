/*
 * Maps an activity result code to a ViewLauncher call. 50001 opens the social view at a path,
 * 50002 the sharing modal, 50003 the video player and 50004 the video editor for a session. Each
 * opens with OpenType.NEW_ACTIVITY and this router as listener; other codes are only logged.
 */
package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

final class ActivityResultRouter implements ActivityResultListener {
	final GalveraCore host;
	ActivityResultRouter (GalveraCore host) {
		this.host = host;
	}

	@Override
	public void onActivityResult (int resultCode, Intent data, Bundle resultData) {
		String path;

		switch (resultCode) {
			case 50001:
				// Falls back to the configured default path when the bundle has no "path" entry.
				path = resultData.getString("path", Config.getConfigValue("kGalveraDefaultPathKey"));
				ViewLauncher.openSocial(path, OpenType.NEW_ACTIVITY, this);
				break;
			case 50002:
				ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this, 0);
				break;
			case 50003:
				JSONObject _data = null;
				try {
					// An absent entry yields an empty object. Bad JSON leaves _data null, and the
					// player is still opened with it.
					_data = new JSONObject(resultData.getString("videoData", "{}"));
				} catch (Exception e) {
					GalveraLog.warning("Could not form JSONData");
				}
				ViewLauncher.openVideoPlayer(_data, OpenType.NEW_ACTIVITY, this);
				break;
			case 50004:
				String sessionId = resultData.getString("sessionId", null);
				// A missing sessionId is passed on as null.
				ViewLauncher.openVideoEditor(sessionId, OpenType.NEW_ACTIVITY, this);
				break;
			default:
				GalveraLog.debug("Unhandled resultCode: " + resultCode);
				break;
		}
	}
}
