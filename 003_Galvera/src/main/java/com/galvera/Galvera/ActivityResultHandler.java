/*
 * Turns the result code of a finished Galvera view into the next view to open, and does so at once
 * on the thread that delivers the result. Every branch opens its view in a new activity and passes
 * this same handler as the result listener, so that view's result comes back through
 * onActivityResult again.
 */
package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Constants;
import com.galvera.Galvera.util.GalveraLog;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewMode;

import org.json.JSONObject;

final class ActivityResultHandler implements ActivityResultListener {
	final GalveraSdk sdk;

	ActivityResultHandler(GalveraSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onActivityResult(final int resultCode, final Intent data,
			final Bundle bundle) {
		switch (resultCode) {
		case 50001:
			// Code 50001 opens the page named by the bundle's "path" string, or the configured
			// default path when the key is absent.
			ViewLauncher.showPage(
					bundle.getString("path",
							Constants.get("kGalveraDefaultPathKey")),
					ViewMode.NEW_ACTIVITY, this);
			
			break;
		case 50002:
			ViewLauncher.show(ViewMode.NEW_ACTIVITY, this, 0);
			break;
		case 50003:
			JSONObject videoData = null;
			try {
				// A missing "videoData" key parses as an empty object; malformed JSON is logged
				// and leaves videoData null, which is still passed to playVideo.
				videoData = new JSONObject(bundle.getString("videoData", "{}"));
			} catch (Exception e) {
				GalveraLog.warning("Could not form JSONData");
			}
			
			ViewLauncher.playVideo(videoData, ViewMode.NEW_ACTIVITY, this);
			break;
		case 50004:
			// A missing "sessionId" key passes null.
			ViewLauncher.playSession(bundle.getString("sessionId", null), ViewMode.NEW_ACTIVITY, this);
			
			break;
		default:
			// Any other code opens nothing and is only logged.
			GalveraLog.info("Unhandled resultCode: " + resultCode);
		}
	}
}
