package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.ApiCallback;

/**
 * Reply to creating a user for an identifier: once created, the verified user is looked up again,
 * without creating it a second time.
 */
final class CreateUserCallback implements ApiCallback
{
	final String identifier;

	CreateUserCallback(final String identifier)
	{
		this.identifier = identifier;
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
		AccountManager.refreshVerifiedUser(this.identifier);
	}
}
