/*
 * Replay handler for the end screen. It hands the overlay's current video back to the player's
 * setVideo so that video loads again.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;

import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

final class ReplayClickListener
	implements android.view.View.OnClickListener
{
	final ErrorOverlay owner;

	ReplayClickListener(ErrorOverlay endscreenoverlay)
	{
		owner = endscreenoverlay;
	}

	public final void onClick(View view)
	{
		((QualityVideoPlayerView)owner.playerView).setVideo(owner.video);
	}
}
