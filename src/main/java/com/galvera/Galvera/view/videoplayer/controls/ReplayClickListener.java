/*
 * Logs replayButtonPressed, then sets the endscreen's current video on the player again.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

final class ReplayClickListener implements View.OnClickListener {
	final ControlButtonLayer endscreen;

	ReplayClickListener(ControlButtonLayer window) {
		endscreen = window;
	}

	public final void onClick(View view) {
		EventAnalytics.trackPlayerEvent((VideoPlayerView)this.endscreen.playerView, "replayButtonPressed", null);
		((VideoPlayerView)this.endscreen.playerView).setVideo(this.endscreen.currentVideo);
	}
}
