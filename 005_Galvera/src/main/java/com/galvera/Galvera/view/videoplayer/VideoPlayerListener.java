/*
 * Callbacks for a video player's stop, fade, state, time, buffer, volume, prepared and ended
 * events; PlayerOverlay implements them with mostly empty defaults.
 */
package com.galvera.Galvera.view.videoplayer;

public interface VideoPlayerListener {

	void onVideoStopped();

	void onFadeOut();

	void onFadeIn();

	void onStateChanged(GalveraGenericVideoPlayerView videoPlayer, PlayerState state);

	void onTimeChanged(GalveraGenericVideoPlayerView videoPlayer, int current, int duration);

	void onBufferChanged(GalveraGenericVideoPlayerView videoPlayer, int percent);

	void onVolumeChanged(int volume);

	void onPrepared(GalveraGenericVideoPlayerView videoPlayer);

	void onVideoEnded();
}
