package com.galvera.Galvera;

import com.galvera.Galvera.account.AccountManager;

/**
 * Runs on the top activity's UI thread for authorizeUser: starts the sign-in flow, or reports the
 * current account at once when a user is already signed in. The listener only accepts the
 * outcome; the account change itself reaches the game through LoginEventListener.
 */
final class AuthorizeUserTask implements Runnable {
	final GalveraCore galvera;

	AuthorizeUserTask(GalveraCore galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void run() {
		AccountManager.startAuthFlow(new DefaultLoginListener(this));
	}
}
