/*
 * Closes the side menu: on tablets it animates back from the top bar's offset, then sets the
 * offset to zero and returns the controller to DEFAULT.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.device.GalveraDevice;

final class ResetSideMenuRunnable implements java.lang.Runnable {
	final NativeOverlayView overlay;

	ResetSideMenuRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		if (GalveraDevice.isTablet()) {
			// Skipped while an animation is still attached, so closing during a slide does not
			// start a second one.
			if (overlay.controller.topBar.getView().getAnimation() == null) {
				overlay.animateSideMenu(1, overlay.controller.topBar.getView().getTranslationX());
			}
		}
		overlay.setSideMenuOffset(0);
		overlay.controller.setState(ViewState.DEFAULT);
	}
}
