package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Snaps the face cam box of a FaceCamOverlay back to its corner, once the layout asked for after a
 * show or hide has run.
 */
final class FaceCamLayoutTask implements Runnable {
    final FaceCamOverlay overlay;

    FaceCamLayoutTask(FaceCamOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        this.overlay.moveToCorner(this.overlay.corner);
    }
}
