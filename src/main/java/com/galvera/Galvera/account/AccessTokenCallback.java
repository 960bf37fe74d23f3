package com.galvera.Galvera.account;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ApiCallback;

/**
 * Reply to the password grant: the account of the returned access token is fetched and becomes
 * current. Any failure goes to the waiting login listeners.
 */
final class AccessTokenCallback implements ApiCallback
{
	AccessTokenCallback()
	{}

	@Override
	public void onProgress(final long progress)
	{}

	@Override
	public void onFailure(final Exception e)
	{
		AccountManager.notifyLoginListeners(e);
	}

	@Override
	public void onSuccess(final Object response)
	{
		try
		{
			AccountManager.fetchAccount(((JSONObject) response).getString("access_token"));
		}
		catch (final JSONException e)
		{
			AccountManager.notifyLoginListeners(e);
		}
	}
}
