package com.galvera.Galvera.account;

/**
 * Outcome of AccountManager.connectService: the service is connected to the account, or the
 * login, the connection check or the connection screen failed.
 */
public interface ConnectionListener
{
	void onConnected();

	void onError(Exception error);
}
