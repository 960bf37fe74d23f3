package com.galvera.Galvera.view.videoplayer;

/**
 * Runnable that tells every listener of the player to fade out, in list order.
 */
final class FadeOutListenersTask implements Runnable
{
	final GalveraGenericVideoPlayerView secondaryView;
	final GalveraGenericVideoPlayerView playerView;

	FadeOutListenersTask(GalveraGenericVideoPlayerView videoPlayerView, GalveraGenericVideoPlayerView videoPlayerView2)
	{
		this.playerView = videoPlayerView;
		this.secondaryView = videoPlayerView2;
	}

	public final void run()
	{
		// The list is iterated directly, so listeners must not be added or removed while this
		// runs.
		for (VideoPlayerListener listener : this.playerView.listeners)
		{
			GalveraGenericVideoPlayerView videoPlayerView = this.secondaryView;
			listener.onDetached(videoPlayerView);
		}
	}
}
