/*
 * Handles a video activity's result in two steps. JSON found under the bundle's "data" key is sent
 * to the web view as "video_updated"; then result code 50001 points the web view at the base URL
 * plus a path, and any other code is only logged.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoResultHandler implements ActivityResultListener
{
	final GalveraWebAppEventImplementation implementation;

	VideoResultHandler(GalveraWebAppEventImplementation implementation)
	{
		this.implementation = implementation;
	}

	public final void onActivityResult(int resultCode, Intent intent, Bundle data)
	{
		// Runs for every result code, before the code is checked.
		if (data != null)
		{
			if (data.containsKey("data"))
			{
				try
				{
					JSONObject result = new JSONObject(data.getString("data"));
					implementation.webAppView.sendMessage("video_updated", result);
				}
				catch (JSONException e)
				{
					// Unparsable JSON sends no update, but the result code is still handled below.
					e.printStackTrace();
				}
			}
		}

		switch (resultCode)
		{
			case 50001:
			{
				// Here data may be null, as above; the default path key is
				// used when no "path" is given.
				String path = data != null ? data.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")) : Config.getConfigValue("kGalveraDefaultPathKey");
				if (implementation.webAppView != null)
				{
					// Plain concatenation with no separator added, so the base value and the path
					// must supply any slash between them.
					implementation.webAppView.loadUrl(Config.getConfigValue("kGalveraBaseWebUrlKey") + path);
				}

				break;
			}
			default:
			{
				GalveraLog.info("Unhandled result code: " + resultCode);
				break;
			}
		}
	}
}
