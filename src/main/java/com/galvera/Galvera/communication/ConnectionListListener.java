/*
 * Sends the outcome of a connections request to the web view as a "connection_list" message: the
 * list under "connections" on success, the exception message under "error" on failure. Progress
 * updates are ignored.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.ConnectionsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionListListener implements ConnectionsListener
{
	final GalveraWebAppEventImplementation implementation;

	ConnectionListListener(GalveraWebAppEventImplementation implementation)
	{
		this.implementation = implementation;
	}

	public final void onProgress(final long progress) {}

	public final void onSuccess(final Object connectionList)
	{
		// A success value that is not a JSONArray throws ClassCastException here, before any
		// message is sent.
		final JSONArray list = (JSONArray)connectionList;

		JSONObject responseObject = new JSONObject();
		try
		{
			responseObject.put("connections", list);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		implementation.webAppView.sendMessage("connection_list", responseObject);
	}

	public final void onFailure(final Exception e)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			// org.json's put with a null value removes the key, so an exception without a message
			// sends an empty object.
			responseObject.put("error", e.getMessage());
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		implementation.webAppView.sendMessage("connection_list", responseObject);
	}
}
