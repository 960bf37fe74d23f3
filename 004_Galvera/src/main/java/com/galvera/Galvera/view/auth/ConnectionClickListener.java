package com.galvera.Galvera.view.auth;

import android.view.View;

/**
 * Takes taps on the transparent root so they do not reach views behind it; it does nothing with
 * them.
 */
final class ConnectionClickListener implements View.OnClickListener {
	final GalveraAddConnectionActivity activity;
	
	ConnectionClickListener(GalveraAddConnectionActivity addConnectionActivity) {
		this.activity = addConnectionActivity;
	}

	public final void onClick(View view) {
	}
}
