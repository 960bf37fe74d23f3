package com.galvera.Galvera;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.view.GalveraActivity;

final class ShowOverlayRunnable implements Runnable {
	final GalveraSdk sdk;

	ShowOverlayRunnable(GalveraSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		// The current activity is checked again on the UI thread, since it may have changed after
		// hideGalvera() posted this.
		if (ActivityProvider.getCurrentActivity() 
				instanceof GalveraActivity) {
			((GalveraActivity) ActivityProvider.getCurrentActivity())
				.handleCommand(50100, null);
		}
	}
}
