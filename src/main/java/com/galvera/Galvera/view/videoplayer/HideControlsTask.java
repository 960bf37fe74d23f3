/*
 * Timer task that calls hideControls on the player view when it fires, on the Timer's background
 * thread.
 */
package com.galvera.Galvera.view.videoplayer;

import java.util.TimerTask;

final class HideControlsTask extends TimerTask
{
	final GalveraGenericVideoPlayerView playerView;

	HideControlsTask(GalveraGenericVideoPlayerView videoPlayerView)
	{
		this.playerView = videoPlayerView;
	}

	public final void run()
	{
		this.playerView.hideControls();
	}
}
