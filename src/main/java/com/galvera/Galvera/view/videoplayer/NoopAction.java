/*
 * Action that does nothing; chosen when the session holds no commentary track.
 */
package com.galvera.Galvera.view.videoplayer;

final class NoopAction implements PlaybackAction {

  final SessionPlayerView owner;

  NoopAction(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
  }
}
