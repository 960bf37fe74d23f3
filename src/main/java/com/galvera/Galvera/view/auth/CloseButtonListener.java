/*
 * Closes the sign-in screen when clicked, finishing with result code 0 and an empty bundle.
 */
package com.galvera.Galvera.view.auth;

import android.os.Bundle;
import android.view.View;

final class CloseButtonListener implements View.OnClickListener {
	CloseButtonListener(GalveraAuthActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finishWithResult(0, new Bundle());
	}
	
	final GalveraAuthActivity activity;
}
