/*
 * Adapts a ShareCallback to the ActivityResultListener interface: any activity result calls the
 * delegate's onComplete, whatever its result code, intent or bundle, so a cancelled result and a
 * successful one look the same to the delegate.
 */
package com.galvera.Galvera.communication.callbacks;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.sharing.ShareCallback;

public final class ActivityResultForwarder implements ActivityResultListener
{
	final ShareCallback delegate;
	
	public ActivityResultForwarder(final ShareCallback delegate)
	{
		this.delegate = delegate;
	}
	
	public final void onActivityResult(int resultCode, Intent intent, Bundle data)
	{
		delegate.onComplete();
	}
}
