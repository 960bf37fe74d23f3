/*
 * Sets the sign-in layout's progress bar to GONE when run, so it takes no layout space.
 */
package com.galvera.Galvera.view.auth;

import android.view.View;

final class HideProgressRunnable implements Runnable {
	HideProgressRunnable(GalveraAuthView layout){
		this.layout = layout;
	}
	
	@Override
	public void run() {
        layout.progressBar.setVisibility(View.GONE);
	}
	
	final GalveraAuthView layout;
}
