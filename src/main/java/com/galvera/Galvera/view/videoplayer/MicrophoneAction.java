/*
 * Action that adds a MicrophoneOverlayLayer to the session player through addMicrophoneLayer.
 */
package com.galvera.Galvera.view.videoplayer;

final class MicrophoneAction implements PlaybackAction {
  
  final SessionPlayerView owner;

  MicrophoneAction(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
    owner.addMicrophoneLayer();
  }
  
}
