/*
 * Re-applies SubtitleControl's stored corner, using the container's size once a delayed layout
 * pass has run.
 */
package com.galvera.Galvera.view.videoplayer.components;

final class FaceCamRunnable implements Runnable {
   final SubtitleControl control;

   FaceCamRunnable(SubtitleControl control) {
      this.control = control;
   }

   public final void run() {
      this.control.moveToCorner(this.control.corner);
   }
}
