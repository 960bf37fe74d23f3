package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.view.videoplayer.components.ButtonEvent;

/**
 * Click listener of one bottom bar button: hands the button's action to the bar.
 */
final class ButtonClickListener implements View.OnClickListener {
	final BottomBarControl bar;
	final ButtonEvent action;

	ButtonClickListener(BottomBarControl bar, ButtonEvent action) {
		this.bar = bar;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		this.bar.onButtonAction(this.action);
	}
}
