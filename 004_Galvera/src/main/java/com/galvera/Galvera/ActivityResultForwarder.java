package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Maps request codes to Galvera views, opening each in a new activity with this listener as the
 * caller.
 */
final class ActivityResultForwarder implements ActivityResultListener {
	final GalveraCore galvera;

	ActivityResultForwarder(GalveraCore galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onActivityResult(int requestCode, Intent data, Bundle extras) {
		switch (requestCode) {
		case 50004: {
			// A missing "sessionId" passes null to openSession.
			ViewLauncher.openSession(extras.getString("sessionId", null), ActivityMode.NEW_ACTIVITY, this);
			return;
		}
		case 50003: {
			JSONObject jsonSession = null;
			// Missing "videoData" parses as an empty object; malformed JSON leaves it null, and
			// openVideo is still called.
			try {
				jsonSession = new JSONObject(extras.getString("videoData", "{}"));
			} catch (Exception jse) {
				GalveraLog.warning("Could not form JSONData");
			}
			ViewLauncher.openVideo(jsonSession, ActivityMode.NEW_ACTIVITY, this);
			return;
		}
		case 50002: {
			ViewLauncher.openMainView(ActivityMode.NEW_ACTIVITY, this, 0);
			return;
		}
		case 50001: {
			ViewLauncher.openPath(extras.getString("path", Config.get("kGalveraDefaultPathKey")), ActivityMode.NEW_ACTIVITY, this);
			return;
		}
		// Unknown codes are only logged.
		default: {
			GalveraLog.debug("Unhandled resultCode: " + requestCode);
		}
		}
	}
}
