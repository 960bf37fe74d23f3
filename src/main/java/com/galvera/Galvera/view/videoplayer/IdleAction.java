/*
 * Action that does nothing; chosen when a commentary overlay is already shown.
 */
package com.galvera.Galvera.view.videoplayer;

final class IdleAction implements PlaybackAction {

  final SessionPlayerView owner;

  IdleAction(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
  }
}
