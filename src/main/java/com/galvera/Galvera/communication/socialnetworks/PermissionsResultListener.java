/*
 * Maps an activity result onto a PermissionsListener. A cancelled result reports an Exception
 * built from the bundle's error string. An OK result reports the bundle's permissions string array
 * as a list.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

import java.util.Arrays;

final class PermissionsResultListener implements ActivityResultListener
{
	final PermissionsListener callback;
	
	PermissionsResultListener(final PermissionsListener callback)
	{
		this.callback = callback;
	}
	
	public final void onActivityResult(int resultCode, Intent intent, Bundle data)
	{
		// Result codes other than CANCELED and OK get no callback.
		switch(resultCode)
		{
		case Activity.RESULT_CANCELED:
			callback.onError(new Exception(data.getString("error")));
			break;
		case Activity.RESULT_OK:
			// Arrays.asList wraps the array in a fixed-size list, so the listener cannot add to it
			// or remove from it.
			callback.onSuccess(Arrays.asList(data.getStringArray("permissions")));
			break;
		}
	}
}
