/*
 * Handles the reply to the user request made with a fresh access token. On success it builds an
 * Account holding that token and no scopes and passes it to AccountManager.setAccount, which
 * notifies login listeners and persists it. On failure the login listeners get the error.
 */
package com.galvera.Galvera.account;

import java.util.ArrayList;

import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.UserData;

final class AccountFetchCallback implements ApiCallback
{
	final String token;

	AccountFetchCallback(final String token)
	{
		this.token = token;
	}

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
		final JSONObject userData = (JSONObject) response;
		final UserData user = new UserData(userData);
		AccountManager.currentAccount = new Account(user, this.token,
				new ArrayList());
		AccountManager.setAccount(AccountManager.currentAccount);
	}
}
