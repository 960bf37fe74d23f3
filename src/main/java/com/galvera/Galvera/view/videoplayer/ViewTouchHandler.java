/*
 * Touch listener for the player view: while controls are visible it hides them and consumes the
 * touch, otherwise it returns false so normal click handling runs.
 */
package com.galvera.Galvera.view.videoplayer;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class ViewTouchHandler implements OnTouchListener {

	final GalveraGenericVideoPlayerView playerView;

	ViewTouchHandler(GalveraGenericVideoPlayerView videoPlayer) {
		playerView = videoPlayer;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		if (playerView.controlsVisible) {
			playerView.hideControls();
			return true;
		}
		return false;
	}
}
