/*
 * Runnable posted to the main thread that greys out and disables the action button of the layer
 * registered under the bottombar tag.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.overlays.BottomBarOverlay;

final class DisableBottomBarTask implements Runnable {

  final PlaybackEventsHandler handler;

  DisableBottomBarTask(PlaybackEventsHandler handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    BottomBarOverlay bottomBar;
    bottomBar = (BottomBarOverlay)handler.owner.getLayer("bottombar");
    
    // Does nothing if that layer or its button is absent.
    if (bottomBar != null && bottomBar.getActionButton() != null) {
      bottomBar.getActionButton().setEnabled(false);
      bottomBar.getActionButton().setAlpha(0.2f);
    }
  }
  

}
