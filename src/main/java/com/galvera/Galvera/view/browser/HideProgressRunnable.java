/*
 * Sets the browser layout's progress bar to GONE when run, removing it from layout space until it
 * is shown again.
 */
package com.galvera.Galvera.view.browser;

import android.view.View;

final class HideProgressRunnable implements Runnable {
	HideProgressRunnable(BrowserView browserLayout){
		this.layout = browserLayout;
	}
	
	@Override
	public void run() {
        layout.progressBar.setVisibility(View.GONE);
	}
	
	final BrowserView layout;
}
