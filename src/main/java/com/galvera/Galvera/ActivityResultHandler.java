/*
 * Routes a finished activity's request code to the next view. Each case opens a video player,
 * video editor, sharing modal or social screen through ViewLauncher as a new activity, with this
 * object as the listener.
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

final class ActivityResultHandler implements ActivityResultListener {

	final Object galvera;
	
	ActivityResultHandler(Object galveraCore) {
		this.galvera = galveraCore;
	}
	
	@Override
	public final void onActivityResult(int requestCode, Intent data, Bundle extras) {
		// For every code except 50002, extras must be non-null because they are read before the
		// view opens.
		switch (requestCode) {
		case 50003: {
			JSONObject videoJsonData = null;
			try {
				// Absent "videoData" yields an empty JSON object; unparsable text leaves
				// videoJsonData null, which is still passed on.
				videoJsonData = new JSONObject(extras.getString("videoData", "{}"));
			} catch (Exception e) {
				GalveraLog.warning("Could not form JSONData");
			}
			ViewLauncher.openVideoPlayer(videoJsonData, OpenType.NEW_ACTIVITY, this);
			return;
		}
		case 50004: {
			// The editor receives null when the bundle has no "sessionId".
			ViewLauncher.openVideoEditor(extras.getString("sessionId", null), OpenType.NEW_ACTIVITY, this);
			return;
		}
		case 50002: {
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this, 0);
			return;
		}
		case 50001: {
			ViewLauncher.openSocial(extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")), OpenType.NEW_ACTIVITY, this);
			return;
		}
		default: {
			// Unknown codes open nothing and are only logged at debug level.
			GalveraLog.debug("Unhandled resultCode: " + requestCode);			
		}
		}		
	}
}
