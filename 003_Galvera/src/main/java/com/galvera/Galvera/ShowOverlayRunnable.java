package com.galvera.Galvera;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.view.GalveraBaseActivity;

final class ShowOverlayRunnable implements Runnable {
	final Object sdk;

	ShowOverlayRunnable(Object sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		// The current activity is checked again on the UI thread, since it may have changed after
		// hideGalvera() posted this.
		if (GalveraActivityCallbacks.getCurrentActivity() 
				instanceof GalveraBaseActivity) {
			((GalveraBaseActivity) GalveraActivityCallbacks.getCurrentActivity())
				.finishWithResult(50100, null);
		}
	}
}
