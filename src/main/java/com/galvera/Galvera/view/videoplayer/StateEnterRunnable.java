package com.galvera.Galvera.view.videoplayer;

/**
 * Hides the component if the player is still in the given state
 */
final class StateEnterRunnable implements Runnable {
  final PlayerComponent component;
  final GalveraGenericVideoPlayerView view;
  final PlayerState state;

  StateEnterRunnable(PlayerComponent component, GalveraGenericVideoPlayerView view,
      PlayerState state) {
    this.component = component;
    this.view = view;
    this.state = state;
  }

  @Override
  public void run() {
    // Skipped if the player has moved to another state.
    if (view.state != state) {
      return;
    }
    component.hide();
  }
  
}
