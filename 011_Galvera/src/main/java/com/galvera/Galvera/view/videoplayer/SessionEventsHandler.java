/*
 * Session player component without a view that reports a playVideo analytics event when the player
 * enters INIT and ignores every other state.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;

final class SessionEventsHandler extends PlayerComponent {
	
	final SessionPlayerView owner;  
	
	SessionEventsHandler(SessionPlayerView owner, Context context) {
		super(context);    
		this.owner = owner;
	}
		
	@Override
	public void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState newState) {
		if (newState == PlayerState.INIT) {
			// The cast means this handler only works when attached to a SessionPlayerView; any
			// other player throws ClassCastException here.
			EventAnalytics.trackEvent((SessionPlayerView) playerView, "playVideo"); 
		} 
	}

	@Override
	public View getView() {    
		return null;
	}

	@Override
	public String getComponentTag() {   
		return "events";
	}

}
