package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

/**
 * Forwards the player's attach and detach notifications to the component's own hooks
 *
 */
public abstract class ViewLifecycleAdapter extends PlayerComponent {
	
	/**
	 * Subclasses supply only onAttachedToPlayer and onDetachedFromPlayer.
	 */
	public ViewLifecycleAdapter(Context context) {
		super(context);
	}

	/**
	 * Final so subclasses cannot bypass the forwarding; the player argument is dropped.
	 */
	@Override
	public final void onAttached(GalveraGenericVideoPlayerView v) {
		onAttachedToPlayer();
	}
	
	@Override
	public final void onDetached(GalveraGenericVideoPlayerView v) {
		onDetachedFromPlayer();
	}
}
