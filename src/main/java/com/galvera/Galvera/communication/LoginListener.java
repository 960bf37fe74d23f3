/*
 * Forwards login results to the web view as a "user_authorized" message: the session's JSON on
 * success, or an object holding the exception message under both "err" and "error" on failure.
 * Both callbacks return true.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class LoginListener implements com.galvera.Galvera.account.LoginListener
{
	final GalveraWebAppEventImplementation implementation;

	LoginListener(GalveraWebAppEventImplementation impl)
	{
		this.implementation = impl;
	}

	public final boolean onLogin(Account session)
	{
		implementation.webAppView.sendMessage("user_authorized", session.toJson());
		return true;
	}

	public final boolean onError(Exception e)
	{
		JSONObject userObject = new JSONObject();
		try
		{
			// With a null message both puts remove rather than add the key, so the sent object is
			// empty.
			userObject.put("err", e.getMessage());
			userObject.put("error", e.getMessage());
		}
		catch (Exception ex)
		{
			GalveraLog.warning("Could not create authorized user response!");
		}

		implementation.webAppView.sendMessage("user_authorized", userObject);
		return true;
	}
}
