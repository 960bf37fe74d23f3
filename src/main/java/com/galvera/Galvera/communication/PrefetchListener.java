/*
 * Reports prefetch results to the web app view as a "prefetch" event, with an "items" array on
 * success or an "error" string on failure. Both outcomes share the event name, so the web app
 * tells them apart by key.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.prefetch.PrefetchCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrefetchListener implements PrefetchCallback
{
	final GalveraWebAppEventImplementation implementation;

	PrefetchListener(GalveraWebAppEventImplementation implementation)
	{
		this.implementation = implementation;
	}

	/**
	 * If the JSON put fails, no event is sent.
	 */
	public final void onSuccess(JSONArray responseArray)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			responseObject.put("items", responseArray);
		}
		catch (Exception e)
		{
			return;
		}

		implementation.webAppView.sendMessage("prefetch", responseObject);
	}

	public final void onFailure(Exception e)
	{
		JSONObject responseObject = new JSONObject();
		// Stays null when e is null or when neither e nor its cause has a message.
		String errorString = null;

		if (e != null)
		{
			errorString = e.getMessage();
			// Falls back to the cause's message; the "error" value can still be null.
			if (errorString == null)
			{
				if (e.getCause() != null)
				{
					errorString = e.getCause().getMessage();
				}
			}
		}

		try
		{
			responseObject.put("error", errorString);
		}
		catch (Exception ex)
		{
			// A failed put sends nothing, as in onSuccess.
			return;
		}

		implementation.webAppView.sendMessage("prefetch", responseObject);
	}

}
