package com.galvera.Galvera.view.videoplayer;

import android.content.DialogInterface;

/**
 * Dialog listener that runs the wrapped action for any button press. The button index i is
 * ignored.
 */
final class ActionClickListener implements DialogInterface.OnClickListener {
	final PlaybackAction action;
	final SessionPlayerView view;

	ActionClickListener(SessionPlayerView view, PlaybackAction playbackaction) {
		this.view = view;
		action = playbackaction;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		action.execute();
	}
}
