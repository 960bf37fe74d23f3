/*
 * Runnable that calls onAttached with view on each listener of player, holding the lock on that
 * listeners collection for the whole loop.
 */
package com.galvera.Galvera.view.videoplayer;

final class AttachNotifier implements Runnable {
  final GalveraGenericVideoPlayerView view;
  final GalveraGenericVideoPlayerView player;

  AttachNotifier(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView v) {
    this.player = player;
    this.view = v;
  }

  @Override
  public void run() {
    synchronized (player.listeners) {
      for (VideoPlayerListener l : player.listeners) {
        l.onAttached(view);
      }
    }
  }
}
