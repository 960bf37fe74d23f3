/*
 * Counterpart of the dimming task: it looks up "bottombar" on the reporter's player and re-enables
 * its quality button at full opacity. A missing component or button makes it a no-op.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;

final class BottomBarEnableTask implements Runnable {
  final EventReporter bottomBarOwner;

  BottomBarEnableTask(EventReporter bottomBarOwner) {
    this.bottomBarOwner = bottomBarOwner;
  }

  @Override
  public void run() {
    BottomBarControl bottomBar = (BottomBarControl) bottomBarOwner.videoPlayer.getComponent("bottombar");
    if (bottomBar != null && bottomBar.getQualityButton() != null) {
      bottomBar.getQualityButton().setEnabled(true);
      bottomBar.getQualityButton().setAlpha(1f);
    }
  }
}
