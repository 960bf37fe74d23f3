/*
 * showControls posts this to the main looper. When it runs, it locks the owner's listener list and
 * calls onAttached(view) on each entry in list order; showControls passes the same player as both
 * owner and view.
 */
package com.galvera.Galvera.view.videoplayer;

import java.util.ArrayList;

/** Notifies listeners about control state changes. */
final class ControlsShownNotifier implements Runnable {
  final GalveraGenericVideoPlayerView view;
  final GalveraGenericVideoPlayerView owner;

  ControlsShownNotifier(GalveraGenericVideoPlayerView owner, GalveraGenericVideoPlayerView view) {
    this.owner = owner;
    this.view = view;
  }

  @Override
  public void run() {
    synchronized (owner.listeners) {
      for (VideoPlayerListener l : owner.listeners) {
        l.onAttached(view);
      }
    }
  }
}
