/*
 * Shows the side menu button when it exists, then shows the top bar overlay; the reverse of
 * HideSideMenuButtonRunnable.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class ShowSideMenuButtonRunnable implements java.lang.Runnable {
	final NativeOverlayView overlay;

	ShowSideMenuButtonRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		if (overlay.sideMenuButton != null) {
			overlay.sideMenuButton.setVisibility(View.VISIBLE);
		}
		overlay.controller.topBar.showOverlay();
	}
}
