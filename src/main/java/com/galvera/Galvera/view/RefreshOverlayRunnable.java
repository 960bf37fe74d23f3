package com.galvera.Galvera.view;

/**
 * Defers updateComponents() to the thread whose queue it is posted on.
 */
final class RefreshOverlayRunnable implements java.lang.Runnable {
	final TopBarView overlay;

	RefreshOverlayRunnable(TopBarView overlay) {
		this.overlay = overlay;
	}

	@Override
	public void run() {
		overlay.updateComponents();
	}
}
