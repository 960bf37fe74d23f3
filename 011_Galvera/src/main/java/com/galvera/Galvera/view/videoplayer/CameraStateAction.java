/*
 * Puts a session player into its camera state. It removes the bottom bar and shows a fresh audio
 * overlay plus a microphone editor layer on top.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.util.DeviceInfo;
import com.galvera.Galvera.view.videoplayer.overlays.AudioOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.MicrophoneEditor;

final class CameraStateAction implements SessionAction {
	
	final SessionVideoPlayerView player;
	
	CameraStateAction(SessionVideoPlayerView player) {
		this.player = player;
	}
	
	@Override
	public void execute() {
		this.player.cameraLayer = new MicrophoneEditor(this.player.getContext(), DeviceInfo.isHeadsetConnected());		
		this.player.removeLayer(this.player.bottomBar);			
		this.player.audioLayer = new AudioOverlay(this.player.getContext());
		// Stops the session overlay from appearing once playback reaches STARTED.
		this.player.overlayLayer.hideInState(PlayerState.STARTED);
		this.player.showLayer(this.player.audioLayer);
		this.player.showLayer(this.player.cameraLayer);
	}

}
