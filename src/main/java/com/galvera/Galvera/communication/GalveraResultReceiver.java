/*
 * Adapts a ResultReceiver to an ActivityResultListener, forwarding each result code and Bundle.
 */
package com.galvera.Galvera.communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class GalveraResultReceiver extends ResultReceiver
{
	private ActivityResultListener callback = null;
	
	public GalveraResultReceiver(Handler handler, ActivityResultListener l)
	{
		super(handler);
		callback = l;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		if(callback != null)
		{
			// No Intent exists here, so null is passed in its place.
			callback.onActivityResult(resultCode, null, resultData);
		}

		super.onReceiveResult(resultCode, resultData);
	}
}
