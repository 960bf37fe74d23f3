/*
 * Re-enables, on the main thread, the action button of the bottombar layer and restores its full
 * opacity.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.overlays.BottomBarOverlay;

final class EnableBottomBarTask implements Runnable {

  final PlaybackEventsHandler handler;

  EnableBottomBarTask(PlaybackEventsHandler handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    BottomBarOverlay bottomBar;
    bottomBar = (BottomBarOverlay)handler.owner.getLayer("bottombar");
    
    // Skips silently when the layer or its button is missing.
    if (bottomBar != null && bottomBar.getActionButton() != null) {
      bottomBar.getActionButton().setEnabled(true);
      bottomBar.getActionButton().setAlpha(1f);
    }
  }
  

}
