/*
 * Login listener for AuthorizeUserTask that returns true from both the login and the error
 * callback, whatever account or exception it receives.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;

final class AlwaysAcceptLoginListener implements LoginListener {
	final AuthorizeUserTask host;
	AlwaysAcceptLoginListener (AuthorizeUserTask host) {
		this.host = host;
	}
	
	// LoginListener implementation
	@Override
    public boolean onLogin (Account evt) {

		return true;
	}
	@Override
    public boolean onError (Exception e) {
		return true;
	}
}
