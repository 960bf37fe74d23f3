/*
 * Hides the overlay's side menu button when it exists, then hides the top bar overlay; meant to be
 * run through a handler.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class HideSideMenuButtonRunnable implements java.lang.Runnable {

	final NativeOverlayView overlay;

	HideSideMenuButtonRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		if (overlay.sideMenuButton != null) {
			overlay.sideMenuButton.setVisibility(View.GONE);
		}
		overlay.controller.topBar.hideOverlay();
	}
}
