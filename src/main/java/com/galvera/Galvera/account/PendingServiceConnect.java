/*
 * One-shot login listener that resumes a service connection. Both callbacks return true, so it is
 * dropped after its first notification. On login it calls connectService again, which now finds an
 * account.
 */
package com.galvera.Galvera.account;

final class PendingServiceConnect implements LoginListener
{
	final String			service;
	final ConnectionListener	listener;

	PendingServiceConnect(final String service,
			final ConnectionListener listener)
	{
		this.service = service;
		this.listener = listener;
	}

	@Override
	public boolean onLogin(final Account account)
	{
		AccountManager.connectService(this.service, this.listener);
		return true;
	}

	@Override
	public boolean onError(final Exception error)
	{
		this.listener.onError(error);
		return true;
	}
}
