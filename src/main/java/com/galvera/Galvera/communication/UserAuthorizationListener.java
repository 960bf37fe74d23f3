/*
 * Reports a user-authorization outcome to the web app as a "user_authorized" message, with the
 * account's JSON on login or the error message on failure. Both callbacks return true, and nothing
 * is sent while the owner has no web app view.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class UserAuthorizationListener implements LoginListener {
    final GalveraWebAppEventImplementation owner;

    UserAuthorizationListener(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final boolean onError(Exception e) {
        JSONObject createdResponse = new JSONObject();
        JSONObject response = createdResponse;
        try
        {
            String message = e.getMessage();
            // The same message goes under both "err" and "error"; if a put fails the error is
            // logged and the partial response is still sent.
            response.put("err", message);
            response = createdResponse;
            message = e.getMessage();
            response.put("error", message);
        }
        catch(Exception exception1)
        {
            GalveraLog.error("Could not create authorized user response!");
        }
        if(owner.webAppView != null)
            owner.webAppView.sendMessage("user_authorized", response);
        return true;
    }

    public final boolean onLogin(Account account) {
        if(owner.webAppView != null)
            owner.webAppView.sendMessage("user_authorized", account.toJson());
        return true;
    }
}
