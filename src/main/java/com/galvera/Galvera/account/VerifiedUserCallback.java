package com.galvera.Galvera.account;

import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ApiCallback;

/**
 * Reply to the verified-user lookup for an identifier. A verified user comes with an access
 * token, whose account is then fetched. Otherwise the user is created when create is set, and the
 * waiting login listeners get the error when it is not.
 */
final class VerifiedUserCallback implements ApiCallback
{
	final boolean	create;
	final String	identifier;

	VerifiedUserCallback(final boolean create, final String identifier)
	{
		this.create = create;
		this.identifier = identifier;
	}

	@Override
	public void onProgress(final long progress)
	{}

	@Override
	public void onFailure(final Exception e)
	{
		if (this.create)
		{
			AccountManager.createUser(this.identifier);
		}
		else
		{
			AccountManager.notifyLoginListeners(e);
		}
	}

	@Override
	public void onSuccess(final Object response)
	{
		final String token = ((JSONObject) response).optString("access_token", "");
		if (token.length() > 0)
		{
			AccountManager.fetchAccount(token);
		}
		else
		{
			onFailure(new Exception("User is not verified"));
		}
	}
}
