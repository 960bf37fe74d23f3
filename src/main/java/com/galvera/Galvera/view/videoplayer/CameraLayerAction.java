/*
 * Action that switches the session player to the camera commentary layout. It drops any commentary
 * overlay and removes the top bar. It builds fresh trimmed and camera layers, and removes STARTED
 * from the trimmer's visible states. SessionPlayerView.showCameraLayers reverses these steps.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.videoplayer.controls.CameraLayer;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;

final class CameraLayerAction implements PlaybackAction {

  final SessionPlayerView owner;

  CameraLayerAction(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {

    if (owner.currentLayer != null) {
      owner.removeComponent(owner.currentLayer);
      owner.currentLayer = null;
    }
    
    owner.cameraLayer = new CameraLayer(owner.getContext(), GalveraDevice.isWiredHeadsetConnected());
    owner.removeComponent(owner.topBarLayer);
    owner.trimmedLayer = new TrimmedLayer(owner.getContext());
    
    owner.stateLayer.removeVisibleState(PlayerState.STARTED);
    owner.addComponent(owner.trimmedLayer);
    owner.addComponent(owner.cameraLayer);
  }
}
