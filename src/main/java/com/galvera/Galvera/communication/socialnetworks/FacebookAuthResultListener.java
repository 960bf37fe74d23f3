/*
 * Turns an activity result into a LoginListener call tagged FACEBOOK. A cancelled result becomes
 * onError, wrapping the bundle's error text in an Exception. An OK result becomes onSuccess with
 * the token, expiry and scopes read from the bundle.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class FacebookAuthResultListener implements ActivityResultListener
{
	final LoginListener callback;
	
	FacebookAuthResultListener(final LoginListener callback)
	{
		this.callback = callback;
	}
	
	public final void onActivityResult(int resultCode, Intent intent, Bundle data)
	{
		// Result codes other than CANCELED and OK fall through, so the callback is not notified at
		// all.
		switch(resultCode)
		{
		case Activity.RESULT_CANCELED:
			callback.onError(SocialNetwork.FACEBOOK, new Exception(data.getString("error")));
			break;
		case Activity.RESULT_OK:
			callback.onSuccess(SocialNetwork.FACEBOOK, 
					data.getString("access_token"), data.getLong("expires_at"), data.getString("scopes"));
			break;
		}
		
	}
}
