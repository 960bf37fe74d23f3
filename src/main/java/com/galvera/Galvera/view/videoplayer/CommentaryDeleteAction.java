/*
 * Asks the user to confirm deleting the previous commentary, passing the dialog the view's primary
 * or secondary action, chosen by the flag, and the action from createActionForSource.
 */
package com.galvera.Galvera.view.videoplayer;

final class CommentaryDeleteAction implements PlaybackAction {
	final boolean hasPrevious;
	final SessionPlayerView view;

	CommentaryDeleteAction(SessionPlayerView view, boolean hasPrevious) {
		this.view = view;
		this.hasPrevious = hasPrevious;
	}

	public final void execute() {
		view.showConfirmDialog("Delete previous commentary?", "Yes", "No",
				hasPrevious ? SessionPlayerView.primaryAction(view)
						: SessionPlayerView.secondaryAction(view), view
						.createActionForSource());
	}
}
