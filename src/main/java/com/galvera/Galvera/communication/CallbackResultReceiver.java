/*
 * Adapts ResultReceiver results to the ActivityResultListener callback form, passing the result
 * code and Bundle on only when a callback was supplied.
 */
package com.galvera.Galvera.communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Forwards received results to an ActivityResultListener.
 * 
 * Extends the ResultReceiver utility class
 * 
 */
public final class CallbackResultReceiver extends ResultReceiver {
	
	private ActivityResultListener callback = null;
	
	public CallbackResultReceiver(Handler handler, ActivityResultListener callback) {
		super(handler);
		this.callback = callback;
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (callback != null) {
			// No Intent exists on this path, so data is always null and listeners must read the
			// Bundle.
			callback.onActivityResult(resultCode, null, resultData);
		}
		super.onReceiveResult(resultCode, resultData);
	}
}
