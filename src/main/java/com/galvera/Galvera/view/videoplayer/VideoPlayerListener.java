/*
 * Callbacks that a player sends its listeners about state, size, attach and detach, position,
 * volume, rendering and configuration. AttachNotifier and DetachNotifier call onAttached and
 * onDetached on each listener while holding the listeners lock.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.res.Configuration;

/**
 * Methods to get notified about player state, dimensions and position
 *
 */
public interface VideoPlayerListener {

  public void onStateChanged(GalveraGenericVideoPlayerView v, PlayerState state);

  public void onSizeChanged(GalveraGenericVideoPlayerView v, int position, int duration);
  
  public void onAttached(GalveraGenericVideoPlayerView v);
  
  public void onDetached(GalveraGenericVideoPlayerView v);

  public void onPositionChanged(GalveraGenericVideoPlayerView v, int percent);
  
  public void onVolumeChanged(int position);
  
  public void onRendered(GalveraGenericVideoPlayerView v);

  public void onConfigurationChanged(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView,
      Configuration newConfig);
}
