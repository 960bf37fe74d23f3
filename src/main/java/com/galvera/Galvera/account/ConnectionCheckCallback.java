/*
 * Checks the account's connections array for the requested service. If the service is linked, it
 * calls onConnected; otherwise it opens the connection screen so the user can add it. Failures of
 * the connections request go straight to onError.
 */
package com.galvera.Galvera.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ConnectionsListener;

final class ConnectionCheckCallback implements ConnectionsListener
{
	final String						service;
	final ConnectionListener listener;

	ConnectionCheckCallback(final String service,
			final ConnectionListener listener)
	{
		this.service = service;
		this.listener = listener;
	}

	@Override
	public void onProgress(final long progress)
	{}

	@Override
	public void onFailure(final Exception e)
	{
		this.listener.onError(e);
	}

	@Override
	public void onSuccess(final Object response)
	{
		final JSONArray connections = (JSONArray) response;
		boolean serviceFound = false;
		// Entries that are not objects or lack "service" are skipped. Names match ignoring case,
		// so "Mail" matches "mail", and the loop stops at the first match.
		for (int i = 0; i < connections.length(); ++i)
		{
			final JSONObject connection = connections.optJSONObject(i);
			if (connection != null && connection.has("service"))
			{
				try
				{
					if (connection.getString("service").equalsIgnoreCase(
							this.service))
					{
						serviceFound = true;
						break;
					}
				}
				catch (final JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (serviceFound)
		{
			this.listener.onConnected();
		}
		else
		{
			AccountManager.openConnectionScreen(this.service, this.listener);
		}
	}
}
