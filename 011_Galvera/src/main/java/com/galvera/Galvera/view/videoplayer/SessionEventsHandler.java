package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.Messenger;

/**
 * Invisible layer that announces playback when a session enters INIT.
 */
final class SessionEventsHandler extends PlayerLayer {
	
	final SessionVideoPlayerView owner;  
	
	SessionEventsHandler(SessionVideoPlayerView owner, Context context) {
		super(context);    
		this.owner = owner;
	}
		
	@Override
	public void onPlayerStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState newState) {
		if (newState == PlayerState.INIT) {
			Messenger.notifyEvent((SessionVideoPlayerView) attachedPlayer, "playVideo"); 
		} 
	}

	@Override
	public View getView() {    
		return null;
	}

	@Override
	public String getTrackName() {   
		return "events";
	}

}
