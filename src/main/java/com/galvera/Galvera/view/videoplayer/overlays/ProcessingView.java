/*
 * A centered overlay that shows a processing layout, with its visible-state set reduced to the
 * idle state alone.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class ProcessingView extends ViewLifecycleAdapter {
	private RelativeLayout container;

	public ProcessingView(Context context) {
		super(context);
		// Clearing first removes whatever states the base class set by default, so only IDLE
		// remains.
		visibleStates.clear();
		addVisibleState(PlayerState.IDLE);
		container = (RelativeLayout) this.inflate(R.layout.galvera_editor_processing);
		// Gives the inflated container a generated view id.
		container.setId(IdGenerator.generateViewId());
	}

	@Override public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(lp);
		super.onPlayerAttached(player);
	}

	@Override public final String getComponentTag() {
		return "processing";
	}

	@Override public final View getView() {
		return container;
	}
}
