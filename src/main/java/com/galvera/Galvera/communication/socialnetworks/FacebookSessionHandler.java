/*
 * Receives the SDK's session status callbacks through a dynamic proxy and turns each one into an
 * outcome for the owning GalveraFacebook activity. Only a method named call is handled, with
 * arguments session, state and exception; every invocation returns null. Once the activity is no
 * longer alive, callbacks are ignored. A cancel or an error finishes the activity as cancelled. An
 * opened session either triggers one permissions request or returns the token. Other states wait
 * for a later callback.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

final class FacebookSessionHandler implements InvocationHandler {

	final GalveraFacebook facebook;

	FacebookSessionHandler(GalveraFacebook facebook) {
		this.facebook = facebook;
	}
	
	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		Object result = null;

		if (name.equalsIgnoreCase("call")){
			Object session = args[0];
			Object state = args[1];
			Exception exception = (Exception) args[2];
			if (facebook.alive) {
				if (GalveraFacebook.isCancelledException(exception)) {
					Bundle loginResult = new Bundle();
					loginResult.putString("error", "User cancelled");
					facebook.finishWithResult(Activity.RESULT_CANCELED, loginResult);
				} else if (exception != null) {
					Bundle loginResult = new Bundle();
					loginResult.putString("error", exception.toString());
					facebook.finishWithResult(Activity.RESULT_CANCELED, loginResult);
				} else {
					String stateName = (String) GalveraFacebook.callMethod(state, "name");

					if (stateName == null) {
						Bundle result2 = new Bundle();
						result2.putString("error", "Could not read session state");
						facebook.finishWithResult(Activity.RESULT_CANCELED, result2);
					} else if (stateName.equalsIgnoreCase("OPENED") || stateName.equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
						boolean missingPermissions = false;
						String[] neededPermissions = facebook.getIntent().getStringArrayExtra("permissions");
						// A missing permissions extra counts as missing permissions. That is the
						// case on the login path, where loginRequested is already true.
						if (neededPermissions == null) {
							missingPermissions = true;
						} else {
							List<String> permissions = (List<String>) GalveraFacebook.callMethod(session, "getPermissions");
							for (String s : neededPermissions) {
								if (permissions.indexOf(s) == -1) {
									missingPermissions = true;
									break;
								}
							}
						}
						// loginRequested limits this to one permissions request. Login sets it in
						// onCreate, so it goes straight to returnTokenResult. On the permissions
						// path, the callback after handlePermissionsRequest returns the token
						// whatever was granted.
						if (missingPermissions && facebook.loginRequested == false) {
							facebook.loginRequested = true;
							facebook.handlePermissionsRequest();
						} else {
							facebook.returnTokenResult();
						}
					}
				}
			}
		}
		return result;
	}
}
