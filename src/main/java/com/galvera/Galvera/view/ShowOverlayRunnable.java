/*
 * Makes the top bar's menu button visible; HideOverlayRunnable reverses it.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class ShowOverlayRunnable implements java.lang.Runnable {
	final TopBarView overlay;

	ShowOverlayRunnable(TopBarView overlay) {
		this.overlay = overlay;
	}

	@Override
	public void run() {
		overlay.menuButton.setVisibility(View.VISIBLE);
	}
}
