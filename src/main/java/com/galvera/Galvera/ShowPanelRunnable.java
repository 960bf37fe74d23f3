/*
 * Finishes the current activity with result 50100 when it is a GalveraBaseActivity;
 * openFullscreenPanel posts this runnable to the UI thread.
 */
package com.galvera.Galvera;

import android.app.Activity;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.view.GalveraBaseActivity;

final class ShowPanelRunnable implements Runnable {
	final GalveraImpl mainObj; 
	ShowPanelRunnable(GalveraImpl arg) {
		mainObj = arg;
	}
	@Override
	public final void run() {
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		// Any other current activity, or none at all, is left untouched.
		if (activity instanceof GalveraBaseActivity) {
			((GalveraBaseActivity)GalveraActivityCallbacks.getCurrentActivity()).finishWithResult(50100, null);
		}
	}
}
