/*
 * On logout, queues an "event/account" event with the token and eventType "logout", then posts
 * ACCOUNT_DID_CHANGE and returns false.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.LoginEvent;
import com.galvera.Galvera.account.LogoutListener;
import com.galvera.Galvera.communication.EventQueue;
import com.galvera.Galvera.communication.NotificationCenter;
import com.galvera.Galvera.communication.NotificationType;
import com.galvera.Galvera.events.EventData;

final class LogoutEventListener implements LogoutListener {
	final GalveraCore host;
	LogoutEventListener (GalveraCore host) {
		this.host = host;
	}
	
	// LogoutListener implementation
	@Override
    public boolean onLogout (LoginEvent evt) {
		// The event is built empty rather than from device info, so logout events carry only the
		// two keys set below.
		EventData e = new EventData();
		e.put("accesToken", evt.token);
		e.put("eventType", "logout");
		EventQueue.addEvent("event/account", e);
		NotificationCenter.post(NotificationType.ACCOUNT_DID_CHANGE);
		return false;
	}
}
