/*
 * Applies a stored opacity to the bottom bar's back button when run, for example 0.5 to dim it.
 */
package com.galvera.Galvera.view.browser;

final class BackAlphaRunnable implements Runnable {
	BackAlphaRunnable(BrowserBottomBar layout, float alpha) {
		this.toolbar = layout;
		this.alpha = alpha;
	}
	
	@Override
	public void run() {
		toolbar.backButton.setAlpha(alpha);
	}
	
	final float alpha;
	final BrowserBottomBar toolbar;
}
