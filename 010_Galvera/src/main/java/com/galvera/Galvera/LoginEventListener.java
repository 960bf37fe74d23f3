/*
 * On login, queues an "event/account" event carrying the login token and eventType "login", then
 * posts ACCOUNT_DID_CHANGE. Both callbacks return false, and the error callback does nothing else.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.AuthListener;
import com.galvera.Galvera.account.LoginEvent;
import com.galvera.Galvera.communication.EventQueue;
import com.galvera.Galvera.communication.NotificationCenter;
import com.galvera.Galvera.communication.NotificationType;
import com.galvera.Galvera.events.EventData;

final class LoginEventListener implements AuthListener {
	final GalveraCore host;
	LoginEventListener (GalveraCore host) {
		this.host = host;
	}
	
	// AuthListener implementation
	@Override
    public boolean onLogin (LoginEvent evt) {
		// The event starts from EventQueue's device info, so login events carry device fields as
		// well as the two keys added below.
		EventData e = new EventData(EventQueue.getDeviceInfo());
		e.put("accesToken", evt.token);
		e.put("eventType", "login");
		EventQueue.addEvent("event/account", e);
		NotificationCenter.post(NotificationType.ACCOUNT_DID_CHANGE);
		return false;
	}
	@Override
    public boolean onError (Exception e) {
		return false;
	}
}
