/*
 * Invisible overlay on a session player that only logs an editor "playVideo" analytics event each
 * time the state becomes INIT. It has no content view, and every other state, including the
 * inherited show and hide behaviour, is ignored.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;

final class ScreenStateHandler extends PlayerOverlay
{
	final SessionPlayerView playerView2;

	ScreenStateHandler(SessionPlayerView videoPlayerView, Context context)
	{
		super(context);
		this.playerView2 = videoPlayerView;
	}

	public final View getContentView()
	{
		return null;
	}

	public final String getChannelName()
	{
		return "events";
	}

	public final void onStateChanged(GalveraGenericVideoPlayerView videoPlayer, PlayerState state)
	{
		if (state == PlayerState.INIT)
		{
			EventAnalytics.trackEditorEvent((SessionPlayerView) this.playerView, "playVideo");
		}
	}
}
