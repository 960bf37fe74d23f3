/*
 * Turns an activity result into the next Galvera screen. onActivityResult switches on the request
 * code, reads the matching value from the extras bundle, and hands it to ViewLauncher to open as a
 * new activity, passing this listener along so the launched view gets the same handler. Codes that
 * match no case are only logged.
 */
package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Maps request codes to Galvera views, opening each in a new activity with this listener as the
 * caller.
 */
final class ActivityResultForwarder implements ActivityResultListener {
	final Object galvera;

	ActivityResultForwarder(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onActivityResult(int requestCode, Intent data, Bundle extras) {
		// The extras bundle is read in every case except 50002, so it must be non-null for codes
		// 50001, 50003 and 50004.
		switch (requestCode) {
		case 50004: {
			// A missing "sessionId" passes null to openVideoEditor.
			ViewLauncher.openVideoEditor(extras.getString("sessionId", null), OpenType.NEW_ACTIVITY, this);
			return;
		}
		case 50003: {
			JSONObject jsonSession = null;
			try {
				// A missing "videoData" parses as "{}", an empty object; malformed JSON leaves
				// jsonSession null, and the player still opens with that null.
				jsonSession = new JSONObject(extras.getString("videoData", "{}"));
			} catch (Exception jse) {
				GalveraLog.warning("Could not form JSONData");
			}
			ViewLauncher.openVideoPlayer(jsonSession, OpenType.NEW_ACTIVITY, this);
			return;
		}
		case 50002: {
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this, 0);
			return;
		}
		case 50001: {
			// The configured default path is looked up on every call, even when the bundle has a
			// "path".
			ViewLauncher.openSocial(extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")), OpenType.NEW_ACTIVITY, this);
			return;
		}
		default: {
			GalveraLog.debug("Unhandled resultCode: " + requestCode);
		}
		}
	}
}
