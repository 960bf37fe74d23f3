package com.galvera.Galvera.view.videoplayer;

import java.util.TimerTask;

/**
 * Timer task that ends the controls timeout, but only while playback is running.
 */
final class ControlsTimeoutTask extends TimerTask
{
	final GalveraGenericVideoPlayerView playerView;

	ControlsTimeoutTask(GalveraGenericVideoPlayerView videoPlayerView)
	{
		this.playerView = videoPlayerView;
	}

	public final void run()
	{
		// When paused, the controls stay up past the timeout.
		if (this.playerView.isPlaying())
		{
			this.playerView.onControlsTimeout();
		}
	}
}
