/*
 * Answers a login request from the web app by sending an "authorized_user" message to the owner's
 * web app view, carrying either the error message or the JSON of the current account; both
 * callbacks return true.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.LoginListener;

import org.json.JSONObject;

final class AuthorizedUserListener implements LoginListener {
    final GalveraWebAppEventImplementation owner;


    AuthorizedUserListener(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final boolean onError(Exception e) {
        JSONObject createdResponse = new JSONObject();
        JSONObject response = createdResponse;
        try
        {
            // The same message goes under both "err" and "error"; a put failure is ignored and the
            // response is still sent.
            response.put("err", e.getMessage());
            response.put("error", e.getMessage());
        }
        catch(Exception exception)
        {
        }
        if(owner.webAppView != null)
            owner.webAppView.sendMessage("authorized_user", response);
        return true;
    }

    /**
     * The JSON sent comes from AccountManager.getCurrent, not from the account argument; with a
     * null account an empty object is sent first and that message still follows.
     */
    public final boolean onLogin(Account account) {
        if(account == null)
        {
            if(owner.webAppView != null)
                owner.webAppView.sendMessage("authorized_user", new JSONObject());
        }
        if(owner.webAppView != null) {
			owner.webAppView.sendMessage("authorized_user", AccountManager.getCurrent().toJson());
		}
        return true;
    }
}
