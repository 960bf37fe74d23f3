package com.galvera.Galvera.view.browser;

import android.view.View;

/**
 * Hides the toolbar when the "show_toolbar" extra is false.
 */
final class HideBackButtonRunnable implements Runnable {
	HideBackButtonRunnable(BrowserLayout layout){
		this.layout = layout;
	}
	
	// Hides the whole bottom toolbar
	@Override
	public void run() {
		layout.toolbar.getView().setVisibility(View.GONE);
	}
	
	final BrowserLayout layout;
}
