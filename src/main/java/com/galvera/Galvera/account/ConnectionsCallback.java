/*
 * Wraps a ConnectionsListener so that a successful connections fetch is stored on the account
 * before being passed on. Failures are forwarded unchanged and progress is dropped.
 */
package com.galvera.Galvera.account;

import org.json.JSONArray;

import com.galvera.Galvera.communication.http.ConnectionsListener;

public final class ConnectionsCallback implements ConnectionsListener
{
	final Account account;
	final ConnectionsListener callback;

	public ConnectionsCallback(final Account account,
			final ConnectionsListener callback)
	{
		this.account = account;
		this.callback = callback;
	}

	@Override
	public void onProgress(final long progress)
	{}

	@Override
	public void onFailure(final Exception e)
	{
		this.callback.onFailure(e);
	}

	@Override
	public void onSuccess(final Object response)
	{
		final JSONArray connections = (JSONArray) response;
		// Replaces the whole array, so nothing from an earlier fetch is kept.
		this.account.connections = connections;
		this.callback.onSuccess(connections);
	}
}
