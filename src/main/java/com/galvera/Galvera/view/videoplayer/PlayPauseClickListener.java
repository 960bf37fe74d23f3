/*
 * Click handler that toggles the player's controls: hidden controls are shown and visible ones
 * hidden; it does not start or pause playback itself.
 */
package com.galvera.Galvera.view.videoplayer;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener
{
	final GalveraGenericVideoPlayerView playerView;

	PlayPauseClickListener(GalveraGenericVideoPlayerView videoPlayerView)
	{
		this.playerView = videoPlayerView;
	}

	public final void onClick(View view)
	{
		if (!this.playerView.controlsVisible)
		{
			this.playerView.showControls();
			return;
		}
		if (this.playerView.controlsVisible)
		{
			this.playerView.hideControls();
		}
	}
}
