/*
 * Posted from PlayerOverlay.onStateChanged; hides the overlay only if the player's state still
 * equals the one captured, so a stale post does nothing.
 */
package com.galvera.Galvera.view.videoplayer;

final class HideOverlayTask implements Runnable
{
	final GalveraGenericVideoPlayerView playerView;
	final PlayerState state;
	final PlayerOverlay overlay;

	HideOverlayTask(PlayerOverlay overlay, GalveraGenericVideoPlayerView videoPlayerView,
			PlayerState state)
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
		this.overlay.hide();
	}
}
