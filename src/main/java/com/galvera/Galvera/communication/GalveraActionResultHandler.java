/*
 * Handles results from screens that the web app opened and turns them into further navigation
 * through ViewLauncher. Each new screen gets this handler as its result listener, so the results
 * of a chain of screens keep arriving here.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Maps result codes to navigation: 50001 opens a path in the current activity, 50002 opens a new
 * activity, 50003 opens with video data, and 50100 hides Galvera.
 */
final class GalveraActionResultHandler implements ActivityResultListener {
    final GalveraWebAppEventImplementation owner;

    GalveraActionResultHandler(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
        switch(resultCode) {
        case 50001:
            // A missing "path" key falls back to the configured default path, but the bundle
            // itself is dereferenced, so a null bundle throws NullPointerException.
            String path = bundle.getString("path", Config.getConfigValue("kGalveraDefaultPathKey"));
            ViewLauncher.openSocial(path, OpenType.CURRENT_ACTIVITY, this);
            return;
        case 50002:
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this, 0);
        	return;
        case 50003:
        	JSONObject data = null;
			try {
				// A missing "videoData" key yields "{}" and so an empty object; unparsable text is
				// logged, data stays null, and openVideoPlayer is still called with null.
				String json = bundle.getString("videoData", "{}");
				data = new JSONObject(json);
			} catch (Exception exception) {
				GalveraLog.error("Could not form JSONData");
			}
			ViewLauncher.openVideoPlayer(data, OpenType.NEW_ACTIVITY, this);
			break;
		case 50100:
			Galvera.hideGalvera();
			break;
		// Any other code is only logged and causes no navigation.
		default:
			StringBuilder builder = new StringBuilder();
			StringBuilder withCode = builder.append("Unhandled resultCode: ");
			withCode = withCode.append(resultCode);
			String logMessage = withCode.toString();
			GalveraLog.info(logMessage);
			break;
        }
    }
}
