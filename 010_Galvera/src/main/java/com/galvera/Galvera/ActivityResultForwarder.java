/*
 * Routes the result code of a finished activity to a screen launch. The matching ViewNavigator
 * call opens the screen with ActivityMode.NEW_ACTIVITY and gets this forwarder as its listener.
 * Codes outside the four handled ones are only logged at debug level.
 */
package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewNavigator;

import org.json.JSONObject;

final class ActivityResultForwarder implements ActivityResultListener {
	final GalveraCore host;
	ActivityResultForwarder (GalveraCore host) {
		this.host = host;
	}

	@Override
	public void onActivityResult (int resultCode, Intent data, Bundle resultData) {
		String path;

		// Each handled case reads from resultData, so the bundle must be non-null for codes 50001
		// to 50004.
		switch (resultCode) {
			case 50001:
				// When the bundle has no "path" entry, the value configured under
				// kGalveraDefaultPathKey is used instead.
				path = resultData.getString("path", AppConfig.get("kGalveraDefaultPathKey"));
				ViewNavigator.openPath(path, ActivityMode.NEW_ACTIVITY, this);
				break;
			case 50002:
				ViewNavigator.open(ActivityMode.NEW_ACTIVITY, this, 0);
				break;
			case 50003:
				JSONObject _data = null;

				try {
					// A missing "videoData" entry parses as an empty object. Malformed JSON leaves
					// _data null, and openVideo is still called with it.
					_data = new JSONObject(resultData.getString("videoData", "{}"));
				} catch (Exception e) {
					GalveraLog.warning("Could not form JSONData");
				}

				ViewNavigator.openVideo(_data, ActivityMode.NEW_ACTIVITY, this);
				break;
			case 50004:
				String sessionId = resultData.getString("sessionId", null);

				ViewNavigator.openSession(sessionId, ActivityMode.NEW_ACTIVITY, this);
				break;
			default:
				GalveraLog.debug("Unhandled resultCode: " + resultCode);
				break;
		}
	}
}
