/*
 * On logout, queues an "event/account" analytics event holding the account's access token and type
 * "logout", then broadcasts ACCOUNT_DID_CHANGE and returns false.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LogoutListener;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.data.AnalyticsEvent;

final class LogoutEventListener implements LogoutListener {
	final Object galvera;

	LogoutEventListener(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final boolean onLogout(Account account) {
		// Built with the no-argument constructor, so unlike the login event it is not seeded with
		// getDeviceInfo().
		AnalyticsEvent event = new AnalyticsEvent();
		event.put("accesToken", account.accessToken);
		event.put("eventType", "logout");
		AnalyticsEventQueue.queueEvent("event/account", event);
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.ACCOUNT_DID_CHANGE);

		return false;
	}
}
