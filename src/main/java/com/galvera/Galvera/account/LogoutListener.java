/*
 * Logout callback given the previous account; returning true unregisters it.
 */
package com.galvera.Galvera.account;

public interface LogoutListener
{
	boolean onLogout(Account account);
}
