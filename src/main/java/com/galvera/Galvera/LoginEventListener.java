/*
 * On a successful login, records an account analytics event and then broadcasts ACCOUNT_DID_CHANGE
 * to activity callbacks. Both the login and error handlers return false, and the error path does
 * nothing else.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.data.AnalyticsEvent;

final class LoginEventListener implements LoginListener {
	final Object galvera;

	LoginEventListener(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final boolean onLogin(Account account) {
		// The event is seeded with the queue's device info before the token and the "login" type
		// are added.
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventQueue.getDeviceInfo());
		event.put("accesToken", account.accessToken);
		event.put("eventType", "login");
		AnalyticsEventQueue.queueEvent("event/account", event);
		// Dispatch runs after queueing, so the broadcast does not wait on the event being sent.
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.ACCOUNT_DID_CHANGE);

		return false;
	}

	@Override
	public final boolean onError(Exception exception) {
		return false;
	}
}
