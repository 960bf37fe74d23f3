/*
 * Puts a session player into its screen state. A facecam recorder layer, built with the current
 * headset state, and a new audio overlay replace the bottom bar.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.util.DeviceInfo;
import com.galvera.Galvera.view.videoplayer.overlays.AudioOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.FacecamRecorderOverlay;

final class ScreenStateAction implements SessionAction {
	
	final SessionVideoPlayerView player;
	
	ScreenStateAction(SessionVideoPlayerView player) {
		this.player = player;
	}
	
	@Override
	public void execute() {
		this.player.screenLayer = new FacecamRecorderOverlay(this.player.getContext(), DeviceInfo.isHeadsetConnected());
		this.player.removeLayer(this.player.bottomBar);			
		this.player.audioLayer = new AudioOverlay(this.player.getContext());
		// The session overlay stays hidden once playback reaches STARTED.
		this.player.overlayLayer.hideInState(PlayerState.STARTED);
		this.player.showLayer(this.player.audioLayer);
		this.player.showLayer(this.player.screenLayer);
	}

}
