package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

/**
 * Install button of the end screen: opens the store page of the video's game, or launches the
 * game when it is installed.
 */
final class InstallClickListener implements View.OnClickListener {
	final ControlButtonLayer endscreen;

	InstallClickListener(ControlButtonLayer endscreen) {
		this.endscreen = endscreen;
	}

	@Override
	public void onClick(View view) {
		ControlButtonLayer.openGame(this.endscreen);
	}
}
