/*
 * Runs the view's primary action when the flag is set, otherwise its secondary one, fetching
 * either from the view only when executed.
 */
package com.galvera.Galvera.view.videoplayer;

final class PlaybackToggleAction implements PlaybackAction {
	final boolean previous;
	final SessionPlayerView view;

	PlaybackToggleAction(SessionPlayerView view, boolean previous) {
		this.view = view;
		this.previous = previous;
	}

	public final void execute() {
		if (previous) {
			SessionPlayerView.primaryAction(view).execute();
			return;
		}
		SessionPlayerView.secondaryAction(view).execute();
	}
}
