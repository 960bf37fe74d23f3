package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoResultHandler implements ResultListener
{
	final GalveraWebAppEventImplementation implementation;

	VideoResultHandler(GalveraWebAppEventImplementation implementation)
	{
		this.implementation = implementation;
	}

	public final void onResult(int resultCode, Intent intent, Bundle data)
	{
		if (data != null)
		{
			if (data.containsKey("data"))
			{
				try
				{
					// A "data" entry is sent as "video_updated" whatever the result code.
					JSONObject result = new JSONObject(data.getString("data"));
					implementation.sendEvent("video_updated", result);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		switch (resultCode)
		{
			case 50001:
			{
				// Here data is read without a null check, unlike above; the default path key is
				// used when no "path" is given.
				String path = data.getString("path", ClientIdHolder.getValue("kGalveraDefaultPathKey"));
				if (implementation.view != null)
				{
					implementation.view.openUrl(ClientIdHolder.getValue("kGalveraBaseWebUrlKey") + path);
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
