package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

/**
 * Forwards the player's attach and detach notifications to the component's own hooks
 *
 */
public abstract class ViewLifecycleAdapter extends PlayerComponent {
	
	/**
	 * Subclasses override only onPlayerAttached and onPlayerDetached.
	 */
	public ViewLifecycleAdapter(Context context) {
		super(context);
	}

	/**
	 * Final so subclasses cannot bypass the forwarding.
	 */
	@Override
	public final void onAttached(GalveraGenericVideoPlayerView v) {
		onPlayerAttached(v);
	}
	
	@Override
	public final void onDetached(GalveraGenericVideoPlayerView v) {
		onPlayerDetached(v);
	}

	public void onPlayerAttached(GalveraGenericVideoPlayerView v) {
	}

	public void onPlayerDetached(GalveraGenericVideoPlayerView v) {
	}
}
