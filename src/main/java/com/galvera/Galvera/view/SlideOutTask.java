/*
 * Main-thread task that slides the bar up by its own height over offset seconds, or snaps it
 * straight there while another animation is still running.
 */
package com.galvera.Galvera.view;

class SlideOutTask implements Runnable
{
    final TopBarView topBar;
    final double offset;

    SlideOutTask(TopBarView topbar, double offset) {
        this.topBar = topbar;
        this.offset = offset;
    }

    public void run() {
        if (topBar.getView().getAnimation() == null || topBar.getView().getAnimation().hasEnded()) {
            topBar.animateTranslation(TopBarView.ANIM_OUT, 0, -topBar.getView().getHeight(), offset);
        } else
            topBar.getView().setTranslationY(-topBar.getView().getHeight());
    }
}
