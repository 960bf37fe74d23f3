package com.galvera.Galvera.communication.callbacks;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

public final class ActivityResultForwarder implements ActivityResultListener
{
	final ActivityResultDelegate delegate;
	
	/**
	 * Every activity result reaches the delegate, whatever the result code, including
	 * cancellation. The intent and bundle are not read.
	 */
	public ActivityResultForwarder(final ActivityResultDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	public final void onActivityResult(int resultCode, Intent intent, Bundle data)
	{
		delegate.onResult();
	}
}
