/*
 * Centered progress spinner component, tagged loadingspinner, whose visible-state set holds only
 * INIT and BUFFERING.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class TitleLayer extends PlayerComponent
{
	private ProgressBar spinner;
	
	public TitleLayer(Context context)
	{
		super(context);
		// The inherited set is emptied first, so only the two states added below remain, whatever
		// the superclass put in it.
		this.visibleStates.clear();
		this.addVisibleState(PlayerState.INIT);
		this.addVisibleState(PlayerState.BUFFERING);
		this.spinner = new ProgressBar(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT takes effect only when the parent lays the spinner out as a
		// RelativeLayout.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.spinner.setLayoutParams(params);
	}

	@Override
	public final String getComponentTag()
	{
		return "loadingspinner";
	}
	
	@Override
	public final View getView()
	{
		return this.spinner;
	}
}
