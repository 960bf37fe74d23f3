/*
 * Login listener holding an AuthorizeUserTask that answers true to both a successful login and a
 * login error, and does nothing else.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;

final class DefaultLoginListener implements LoginListener {
	final AuthorizeUserTask task;

	DefaultLoginListener(AuthorizeUserTask authorizeUserTask) {
		task = authorizeUserTask;

	}

	@Override
	public final boolean onLogin(Account account) {
		return true;
	}

	@Override
	public final boolean onError(Exception exception) {
		return true;
	}
}
