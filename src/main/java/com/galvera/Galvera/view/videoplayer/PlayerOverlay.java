/*
 * Base for player components that show or hide themselves with the player state and fade their
 * content view. A player view delivers VideoPlayerListener callbacks; onStateChanged posts a
 * ShowOverlayTask for states in supportedStates and a HideOverlayTask for the rest, both on the
 * content view's message queue. fadeIn and fadeOut share one fadeAnimator, so starting one cancels
 * a running one. Subclasses supply the content view and a channel name, which doubles as the
 * component tag.
 */
package com.galvera.Galvera.view.videoplayer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;


import java.util.ArrayList;
import java.util.Arrays;

public abstract class PlayerOverlay extends PlayerComponent implements VideoPlayerListener
{
	protected ValueAnimator fadeAnimator;
	/**
	 * Starts with every PlayerState, so an overlay is shown in all states until some are removed;
	 * addSupportedState skips duplicates.
	 */
	protected ArrayList supportedStates = new ArrayList(Arrays.asList(PlayerState.values()));
	/**
	 * Set through setPlayerView; ScreenStateHandler and ViewCountReporter cast it when logging
	 * events.
	 */
	public GalveraGenericVideoPlayerView playerView;
	protected ArrayList listeners = new ArrayList();

	public PlayerOverlay(Context context)
	{
		super(context);
	}

	public abstract View getContentView();

	public abstract String getChannelName();

	@Override
	public View getView()
	{
		return getContentView();
	}

	@Override
	public String getComponentTag()
	{
		return getChannelName();
	}

	public final GalveraGenericVideoPlayerView getPlayerView()
	{
		return this.playerView;
	}


	public final void setPlayerView(GalveraGenericVideoPlayerView playerView)
	{
		this.playerView = playerView;
	}

	public final void addListener(VideoListener listener)
	{
		this.listeners.add(listener);
	}

	public final void removeListener(VideoListener listener)
	{
		this.listeners.remove(listener);
	}

	public void onVideoStopped()
	{

	}

	public void onFadeOut()
	{

	}

	public void onFadeIn()
	{

	}

	public void onStateChanged(GalveraGenericVideoPlayerView videoPlayer, PlayerState state)
	{
		// States not in the list post a hide task and listed states post a show task; each task
		// checks that the state still matches when it runs.
		if (supportedStates.indexOf(state) == -1)
		{
			// Subclasses whose content view is null, such as ScreenStateHandler and
			// ViewCountReporter, override this method, since posting needs a view.
			getContentView().post(new HideOverlayTask(this, videoPlayer, state));
			return;
		}
		getContentView().post(new ShowOverlayTask(this, videoPlayer, state));
	}

	public void onTimeChanged(GalveraGenericVideoPlayerView videoPlayer, int current, int duration)
	{

	}

	public void onBufferChanged(GalveraGenericVideoPlayerView videoPlayer, int percent)
	{

	}

	/**
	 * The player reports progress and buffering under these names; they reach onTimeChanged and
	 * onBufferChanged.
	 */
	@Override
	public void onSizeChanged(GalveraGenericVideoPlayerView videoPlayer, int current, int duration)
	{
		onTimeChanged(videoPlayer, current, duration);
	}

	@Override
	public void onPositionChanged(GalveraGenericVideoPlayerView videoPlayer, int percent)
	{
		onBufferChanged(videoPlayer, percent);
	}

	public void onVolumeChanged(int position)
	{

	}

	public void onPrepared(GalveraGenericVideoPlayerView videoPlayer)
	{

	}

	public void onVideoEnded()
	{

	}

	public void onAttached(GalveraGenericVideoPlayerView playerView)
	{

	}

	public final ValueAnimator fadeIn()
	{
		View fadeView = getContentView();
		ValueAnimator animator = null;
		// Without a content view nothing animates and null is returned.
		if (fadeView != null)
		{
			if ((this.fadeAnimator != null) && (this.fadeAnimator.isRunning()))
			{
				this.fadeAnimator.cancel();
			}
			// Starts from the current alpha, so an interrupted fade resumes from there: at alpha
			// 0.4 it runs from 0.4 to 1 over the full 200 ms.
			this.fadeAnimator = ValueAnimator.ofFloat(new float[] {fadeView.getAlpha(), 1.0F });
			this.fadeAnimator.setDuration(200L);
			this.fadeAnimator.addUpdateListener(new FadeInUpdateListener(this, fadeView));
			this.fadeAnimator.addListener(new FadeInAnimatorListener(this));
			this.fadeAnimator.start();
			animator = this.fadeAnimator;
		}
		return animator;
	}

	public final ValueAnimator fadeOut()
	{
		View fadeView = getContentView();
		ValueAnimator animator = null;
		if (fadeView != null)
		{
			if ((this.fadeAnimator != null) && (this.fadeAnimator.isRunning()))
			{
				this.fadeAnimator.cancel();
			}
			this.fadeAnimator = ValueAnimator.ofFloat(new float[] {fadeView.getAlpha(), 0.0F });
			this.fadeAnimator.setDuration(200L);
			this.fadeAnimator.addUpdateListener(new FadeOutUpdateListener(this, fadeView));
			this.fadeAnimator.addListener(new FadeOutAnimatorListener(this));
			this.fadeAnimator.start();
			animator = this.fadeAnimator;
		}
		return animator;
	}

	public final void addSupportedState(PlayerState state)
	{
		if (this.supportedStates.indexOf(state) == -1)
		{
			this.supportedStates.add(state);
		}
	}

	public final void removeSupportedState(PlayerState state)
	{
		// ArrayList.remove drops the first match; a state not in the list is ignored.
		this.supportedStates.remove(state);
	}
}
