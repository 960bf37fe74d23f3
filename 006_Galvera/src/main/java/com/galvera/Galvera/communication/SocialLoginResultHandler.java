/*
 * Turns a social network login result into a "social_network_login:" event whose suffix is the
 * network's enum name in lower case. Code 50006 forwards the JSON string from the bundle's "data"
 * key, 50005 reports a user cancel, and other codes send nothing.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import org.json.JSONException;
import org.json.JSONObject;

final class SocialLoginResultHandler implements ResultListener
{
	final SocialNetwork network;
	final GalveraWebAppEventImplementation implementation;

	SocialLoginResultHandler(GalveraWebAppEventImplementation implementation, SocialNetwork networkPlatform)
	{
		this.implementation = implementation;
		network = networkPlatform;
	}

	public final void onResult(int resultCode, Intent intent, Bundle data)
	{
		switch (resultCode)
		{
			case 50006:
			{
				String jsonString = data.getString("data");

				try
				{
					JSONObject payload;
					// A missing or empty string still sends an event, with an empty object; a
					// string that fails to parse sends nothing.
					if (jsonString == null || jsonString.length() <= 0)
					{
						payload = new JSONObject();
					}
					else
					{
						payload = new JSONObject(jsonString);
					}

					implementation.sendEvent("social_network_login:" + network.name().toLowerCase(), payload);
				}
				catch (JSONException e) {}

				break;
			}
			case 50005:
			{
				JSONObject errorPayload = new JSONObject();
				try
				{
					// A fixed message, so the put cannot fail here and the event is always sent.
					errorPayload.put("error", "user cancelled");
				}
				catch (JSONException e) {}

				implementation.sendEvent("social_network_login:" + network.name().toLowerCase(), errorPayload);
				break;
			}
		}
	}
}
