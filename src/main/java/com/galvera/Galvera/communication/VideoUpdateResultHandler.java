/*
 * Handles an activity result for the web app in two independent steps. A JSON string under "data"
 * in the bundle is forwarded as a "video_updated" message, then result code 50001 loads the
 * configured base web URL plus a path into the web app view.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoUpdateResultHandler implements ActivityResultListener {
    final GalveraWebAppEventImplementation owner;

    VideoUpdateResultHandler(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final void onActivityResult(int resultCode, Intent intent, Bundle b)
    {
        // The data step runs for every result code; bad JSON prints a stack trace and the switch
        // below still runs.
        if(b != null && b.containsKey("data")) {
            try
            {
                JSONObject data = new JSONObject(b.getString("data"));
                if(owner.webAppView != null)
                    owner.webAppView.sendMessage("video_updated", data);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
		}
		switch(resultCode)
        {
        case 50001:
        	// A null bundle or a missing "path" falls back to the configured default path.
        	String path = b != null ? b.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")) : Config.getConfigValue("kGalveraDefaultPathKey");
        	if(owner.webAppView != null)
            {
                StringBuilder urlBuilder = new StringBuilder();
                String baseUrl = Config.getConfigValue("kGalveraBaseWebUrlKey");
                // Base and path are joined with no separator: base "x/" and path "y" load "x/y",
                // so the slash must come from one of them.
                urlBuilder = urlBuilder.append(baseUrl).append(path);
                String url = urlBuilder.toString();
                owner.webAppView.loadUrl(url);
                return;
            }
			// With no view, code 50001 does nothing more.
			break;

		default:
			StringBuilder builder = new StringBuilder();
			StringBuilder withCode = builder.append("Unhandled result code: ");
			withCode = withCode.append(resultCode);
			String logMessage = withCode.toString();
			GalveraLog.info(logMessage);
			break;
        }
        return;
    }
}
