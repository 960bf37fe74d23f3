/*
 * Makes the sign-in layout's progress bar VISIBLE when run, undoing the GONE set by
 * HideProgressRunnable.
 */
package com.galvera.Galvera.view.auth;

import android.view.View;

final class ShowProgressRunnable implements Runnable {
	ShowProgressRunnable(GalveraAuthView layout){
		this.layout = layout;
	}
	
	@Override
	public void run() {
        layout.progressBar.setVisibility(View.VISIBLE);
	}
	
	final GalveraAuthView layout;
}
