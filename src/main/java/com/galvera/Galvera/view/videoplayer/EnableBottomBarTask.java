/*
 * Counterpart of DisableBottomBarTask, posted on STARTED. It re-enables the quality button at full
 * opacity and skips quietly when the bottombar component or button is absent.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;

final class EnableBottomBarTask implements Runnable {
  
  final PlaybackEventsComponent owner;
  
  EnableBottomBarTask(PlaybackEventsComponent owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    
    BottomBarControl bottombar = (BottomBarControl)owner.
        player.getComponent("bottombar");
    
    if(bottombar != null && bottombar.getQualityButton() != null) {
      bottombar.getQualityButton().setEnabled(true);
      bottombar.getQualityButton().setAlpha(1);
    }
    
  }
}
