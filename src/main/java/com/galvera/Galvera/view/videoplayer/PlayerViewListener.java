/*
 * Observer contract for a player view, covering attach and detach, state, size, progress,
 * orientation and configuration changes, and the end of playback.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.res.Configuration;

public interface PlayerViewListener {

	public void onAttached(GalveraGenericVideoPlayerView view);

	public void onDetached(GalveraGenericVideoPlayerView view);

	public void onStateChanged(GalveraGenericVideoPlayerView view, PlayerState newState);

	public void onSizeChanged(GalveraGenericVideoPlayerView view, int width, int height);

	public void onProgressChanged(GalveraGenericVideoPlayerView view,
			int currentProcess);

	/**
	 * Unlike the other callbacks, this one gets no view argument, only the orientation value.
	 */
	public void onOrientationChanged(int orientation);

  public void onFinished(GalveraGenericVideoPlayerView view);

  public void onConfigurationChanged(GalveraGenericVideoPlayerView view, Configuration newConfig);
}
