/*
 * Runnable that calls onAttached with the given view on every listener of one player, looping
 * while holding the lock on that player's listener collection.
 */
package com.galvera.Galvera.view.videoplayer;

final class ListenerStartNotifier implements Runnable {
  
  final GalveraGenericVideoPlayerView player;
  final GalveraGenericVideoPlayerView view;
  
  ListenerStartNotifier(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView view) {
    this.player = player;
    this.view = view;
  }
  
  @Override
  public void run() {
    synchronized (player.listeners) {      
      for (VideoPlayerListener pvl : player.listeners) {
        pvl.onAttached(view);
      }
    }
  }
  
}
