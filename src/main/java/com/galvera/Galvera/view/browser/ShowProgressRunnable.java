/*
 * Sets the browser layout's progress bar to VISIBLE when run, undoing the GONE set by
 * HideProgressRunnable.
 */
package com.galvera.Galvera.view.browser;

import android.view.View;

final class ShowProgressRunnable implements Runnable {
	ShowProgressRunnable(BrowserView browserLayout){
		this.layout = browserLayout;
	}
	
	@Override
	public void run() {
        layout.progressBar.setVisibility(View.VISIBLE);
	}
	
	final BrowserView layout;
}
