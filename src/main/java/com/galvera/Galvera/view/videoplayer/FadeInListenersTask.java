/*
 * Runnable that calls onAttached with the secondary view on every listener of the player view, in
 * list order, when it is run.
 */
package com.galvera.Galvera.view.videoplayer;

final class FadeInListenersTask implements Runnable
{
	final GalveraGenericVideoPlayerView secondaryView;
	final GalveraGenericVideoPlayerView playerView;

	FadeInListenersTask(GalveraGenericVideoPlayerView playerView, GalveraGenericVideoPlayerView secondaryView)
	{
		this.playerView = playerView;
		this.secondaryView = secondaryView;
	}

	public final void run()
	{
		for (VideoPlayerListener listener : this.playerView.listeners)
		{
			listener.onAttached(this.secondaryView);
		}
	}
}
