package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.StringListener;

/**
 * Reply to the verification reset; nothing waits for it.
 */
final class ResetVerificationCallback implements StringListener
{
	ResetVerificationCallback()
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
