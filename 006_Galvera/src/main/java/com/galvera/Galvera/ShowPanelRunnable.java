package com.galvera.Galvera;

import android.app.Activity;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.view.RecordingActivity;

/**
 * Sends command 50100 to the current activity on the UI thread.
 */
final class ShowPanelRunnable implements Runnable {
	final GalveraImpl mainObj; 
	ShowPanelRunnable(GalveraImpl arg) {
		mainObj = arg;
	}
	@Override
	public final void run() {
		Activity activity = ActivityHolder.getActivity();
		// The holder is checked again because the activity may have changed between posting and
		// running this.
		if (activity instanceof RecordingActivity) {
			((RecordingActivity)ActivityHolder.getActivity()).sendCommand(50100, null);
		}
	}
}
