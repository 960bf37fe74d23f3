/*
 * Opens the side menu and sets the controller state to SIDEMENU_VISIBLE.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.device.GalveraDevice;

final class ShowSideMenuRunnable implements java.lang.Runnable {
	final NativeOverlayView overlay;

	ShowSideMenuRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		if (!GalveraDevice.isTablet()) {
			// Phones jump straight to an offset of the full menu width.
			overlay.setSideMenuOffset(overlay.controller.sideMenu.getView().getWidth());
		} else {
			// Tablets animate from the top bar's offset minus the menu width, for example 0 - 300
			// = -300, then place the top bar and cover at the menu width.
			overlay.animateSideMenu(0, overlay.controller.topBar.getView().getTranslationX() - overlay.controller.sideMenu.getView().getWidth());
			overlay.controller.topBar.getView().setX(overlay.controller.sideMenu.getView().getWidth());
			overlay.controller.webViewCover.setX(overlay.controller.sideMenu.getView().getWidth());
		}

		overlay.controller.setState(ViewState.SIDEMENU_VISIBLE);
	}
}
