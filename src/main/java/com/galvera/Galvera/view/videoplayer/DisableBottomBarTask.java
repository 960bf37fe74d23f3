/*
 * Main-handler task, posted on INIT, that disables the bottom bar's quality button and dims it to
 * 0.2 alpha. It does nothing if no bottombar component or button exists.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;

final class DisableBottomBarTask implements Runnable {
  
  final PlaybackEventsComponent owner;
  
  DisableBottomBarTask(PlaybackEventsComponent owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    
    BottomBarControl bottombar = (BottomBarControl)owner.
        player.getComponent("bottombar");
    
    if(bottombar != null && bottombar.getQualityButton() != null) {
      bottombar.getQualityButton().setEnabled(false);
      bottombar.getQualityButton().setAlpha(0.2f);
    }
  }
}
