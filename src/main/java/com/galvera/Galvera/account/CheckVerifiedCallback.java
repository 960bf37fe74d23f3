package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.StringListener;

/**
 * Reply to the verified-user check of this device; nothing waits for it. The verification
 * reset's reply is the same.
 */
class CheckVerifiedCallback implements StringListener
{
	CheckVerifiedCallback()
	{}

	@Override
	public void onSuccess(final Object result)
	{}

	@Override
	public void onFailure(final Exception e)
	{}

	@Override
	public void onProgress(final long bytes)
	{}
}
