/*
 * Click listener given to the auth activities' root layouts; it holds the activity, but its
 * onClick does nothing.
 */
package com.galvera.Galvera.view.auth;

import android.view.View;

import com.galvera.Galvera.view.GalveraBaseActivity;

final class ConnectionClickListener implements View.OnClickListener {
	final GalveraBaseActivity activity;
	
	ConnectionClickListener(GalveraBaseActivity addConnectionActivity) {

		this.activity = addConnectionActivity;
	}

	public final void onClick(View view) {
	}
}
