package com.galvera.Galvera;

import com.galvera.Galvera.account.AuthListener;
import com.galvera.Galvera.account.LoginEvent;

/**
 * Returns true from both onLogin and onError and does nothing else.
 */
final class AlwaysAcceptLoginListener implements AuthListener {
	final Host host;
	AlwaysAcceptLoginListener (Host host) {
		this.host = host;
	}
	
	// AuthListener implementation
	@Override
    public boolean onLogin (LoginEvent evt) {
		return true;
	}
	@Override
    public boolean onError (Exception e) {
		return true;
	}
}
