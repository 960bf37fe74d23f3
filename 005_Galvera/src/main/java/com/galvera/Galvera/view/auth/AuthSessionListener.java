package com.galvera.Galvera.view.auth;

import com.galvera.Galvera.communication.JsCallback;

/**
 * Script callback that holds the sign-in activity.
 */
final class AuthSessionListener implements JsCallback {
	AuthSessionListener(GalveraAuthActivity authActivity){
		this.activity = authActivity;
	}

	final GalveraAuthActivity activity;
}
