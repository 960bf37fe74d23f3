package com.galvera.Galvera.view.videoplayer;

import java.util.TimerTask;

/**
 * Progress timer task: reports the position to the listeners, but only while playback is running.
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
		// While paused no position is reported.
		if (this.playerView.isPlaying())
		{
			this.playerView.refreshProgress();
		}
	}
}
