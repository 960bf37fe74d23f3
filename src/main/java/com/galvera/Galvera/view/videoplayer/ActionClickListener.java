package com.galvera.Galvera.view.videoplayer;

import android.content.DialogInterface;

/**
 * Dialog listener that runs the wrapped action for any button press. The button index is
 * ignored.
 */
final class ActionClickListener implements DialogInterface.OnClickListener {
	final PlaybackAction action;
	final SessionPlayerView view;

	ActionClickListener(SessionPlayerView view, PlaybackAction action) {
		this.view = view;
		this.action = action;
	}

	public final void onClick(DialogInterface dialog, int which) {
		action.execute();
	}
}
