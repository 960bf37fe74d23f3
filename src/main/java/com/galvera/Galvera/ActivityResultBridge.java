/*
 * Defers each activity result by posting it to the main looper with a 2 ms delay, so the result is
 * handled on the main thread after the current callback returns.
 */
package com.galvera.Galvera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Handles activity results on the main thread after a short delay.
 */
final class ActivityResultBridge implements ActivityResultListener {
	final Object sdk;

	ActivityResultBridge(Object sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onActivityResult(final int resultCode, final Intent data, 
			final Bundle bundle) {
		// Only the result code and bundle are forwarded, and the Intent is dropped;
		// DelayedResultRunnable then opens the next view.
		new Handler(Looper.getMainLooper()).postDelayed(
				new DelayedResultRunnable(this, resultCode, bundle), 2);
	}
}
