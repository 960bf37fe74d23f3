/*
 * Builds a centered error view at its own wrapped size and registers it as a player component with
 * its own lookup tag. Only the ERROR state makes it visible.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;

/**
 * Error indicator centered in the player and visible only in the ERROR state.
 */
public final class SpinnerLayer extends PlayerComponent {
	private View rootView;
	
	public SpinnerLayer(Context context) {
		super(context);
		// Clearing first drops every visible state the base constructor added, so ERROR alone
		// remains.
		this.visibleStates.clear();
		this.addVisibleState(PlayerState.ERROR);
		
		this.rootView = this.inflate(R.layout.galvera_video_error);
		
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Centering in the parent keeps the indicator in the middle of the player instead of
		// filling it.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.rootView.setLayoutParams(params);
		// Starts hidden; the ERROR state shows it.
		this.hide();
	}
	
	@Override
	public final String getComponentTag() {
		return "errorindicator";
	}
	
	@Override
	public final View getView() {
		return this.rootView;
	}
}
