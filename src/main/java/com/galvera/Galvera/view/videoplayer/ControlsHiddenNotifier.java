/*
 * When run, calls onDetached with the stored view on each listener in the owner player's listener
 * list.
 */
package com.galvera.Galvera.view.videoplayer;

import java.util.ArrayList;

/**
 * Posted to the main looper; holds the listener lock while iterating.
 */
final class ControlsHiddenNotifier implements Runnable {
  final GalveraGenericVideoPlayerView view;
  final GalveraGenericVideoPlayerView owner;

  ControlsHiddenNotifier(GalveraGenericVideoPlayerView owner, GalveraGenericVideoPlayerView view) {
    this.owner = owner;
    this.view = view;
  }

  @Override
  public void run() {
    // The loop sees no changes from code that also synchronizes on this list.
    synchronized (owner.listeners) {
      for (VideoPlayerListener l : owner.listeners) {
        l.onDetached(view);
      }
    }
  }
}
