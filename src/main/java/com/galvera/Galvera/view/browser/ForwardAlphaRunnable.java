package com.galvera.Galvera.view.browser;

/**
 * Applies a stored opacity to the bottom bar's forward button when run, for example 0.5 when there
 * is no forward history.
 */
final class ForwardAlphaRunnable implements Runnable {
	ForwardAlphaRunnable(BrowserBottomBar layout, float alpha){
		this.toolbar = layout;
		this.alpha = alpha;
	}
	
	@Override
	public void run() {
		toolbar.forwardButton.setAlpha(alpha);
	}
	
	final float alpha;
	final BrowserBottomBar toolbar;
}
