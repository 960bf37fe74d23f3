/*
 * Action that adds a FacecamLayer overlay to the session player through addFacecamLayer.
 */
package com.galvera.Galvera.view.videoplayer;

final class FacecamAction implements PlaybackAction {
  
  final SessionPlayerView owner;

  FacecamAction(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
    owner.addFacecamLayer();
  }
}
