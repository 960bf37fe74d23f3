/*
 * Relays the outcome of loading the prefetch manifest to the web app as a "prefetch" message,
 * carrying either the item array under "items" or an error message under "error".
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.prefetch.ManifestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrefetchCallback implements ManifestCallback {

	final GalveraWebAppEventImplementation owner;
	
	PrefetchCallback(GalveraWebAppEventImplementation implementation)
    {
        owner = implementation;
    }
	
	public final void onManifestError(Exception exception)
	{
		JSONObject data = new JSONObject();
		String message = null;
		if(exception != null)
		{
			// The cause's message is used when the exception has none; if no message is found, put
			// with null removes the key, so "error" is absent.
			message = exception.getMessage();
			if(message == null && exception.getCause() != null)
	            message = exception.getCause().getMessage();
		}
		try {
			data.put("error", message);
		} catch (Exception e1)
        {
            // If the put throws, no message is sent.
            return;
        }
		// With no web app view on the owner the message is dropped.
		if(owner.webAppView != null)
            owner.webAppView.sendMessage("prefetch", data);
	}

	public final void onManifestLoaded(JSONArray items) {
		JSONObject itemsData = new JSONObject();
		try
        {
            itemsData.put("items", items);
        }
        catch (Exception e1)
        {
            return;
        }
		if(owner.webAppView != null)
            owner.webAppView.sendMessage("prefetch", itemsData);
	}
	
}
