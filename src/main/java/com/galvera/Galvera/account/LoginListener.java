/*
 * Login outcome callbacks; returning true unregisters the listener after that call.
 */
package com.galvera.Galvera.account;

public interface LoginListener
{
	boolean onLogin(Account account);
	boolean onError(Exception error);
}
