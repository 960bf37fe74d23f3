/*
 * Finds the player's component tagged "bottombar" through the reporter's videoPlayer field. When
 * that component or its quality button is missing, nothing happens; an alpha of 0.2 leaves the
 * button faint but still visible. The tag must map to a BottomBarControl, or the cast throws.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;

/** Disables and dims the quality button of the bottom bar. */
final class BottomBarDimTask implements Runnable {
  final EventReporter bottomBarOwner;

  BottomBarDimTask(EventReporter bottomBarOwner) {
    this.bottomBarOwner = bottomBarOwner;
  }

  @Override
  public void run() {
    BottomBarControl bottomBar = (BottomBarControl) bottomBarOwner.videoPlayer.getComponent("bottombar");
    if (bottomBar != null && bottomBar.getQualityButton() != null) {
      bottomBar.getQualityButton().setEnabled(false);
      bottomBar.getQualityButton().setAlpha(0.2f);
    }
  }
}
