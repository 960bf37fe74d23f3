/*
 * Counterpart of HideOverlayTask: shows the overlay when run, but only if the player's state still
 * equals the state captured when posted.
 */
package com.galvera.Galvera.view.videoplayer;

final class ShowOverlayTask implements Runnable
{
	final GalveraGenericVideoPlayerView playerView;
	final PlayerState state;
	final PlayerOverlay overlay;

	ShowOverlayTask(PlayerOverlay overlay, GalveraGenericVideoPlayerView videoPlayerView, PlayerState state)
	{
		this.overlay = overlay;
		this.playerView = videoPlayerView;
		this.state = state;
	}

	public final void run()
	{
		if (this.playerView.state != this.state)
		{
			return;
		}
		this.overlay.show();
	}
}
