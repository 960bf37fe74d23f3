/*
 * Hides the top bar's menu button with GONE, so the button also stops taking layout space.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class HideOverlayRunnable implements java.lang.Runnable {
	final TopBarView overlay;

	HideOverlayRunnable(TopBarView overlay) {
		this.overlay = overlay;
	}

	@Override
	public void run() {
		overlay.menuButton.setVisibility(View.GONE);
	}
}
