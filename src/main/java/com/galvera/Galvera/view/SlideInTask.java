/*
 * Main-thread task that slides the bar down from one bar-height above into place over offset
 * seconds, or snaps it straight to zero while another animation is still running.
 */
package com.galvera.Galvera.view;

class SlideInTask implements Runnable
{
    final TopBarView topBar;
    final double offset;

    SlideInTask(TopBarView topbar, double offset) {
        this.topBar = topbar;
        this.offset = offset;
    }

    public void run() {
        if (topBar.getView().getAnimation() == null || topBar.getView().getAnimation().hasEnded()) {
            topBar.animateTranslation(TopBarView.ANIM_IN, -topBar.getView().getHeight(), 0, offset);
        } else
            topBar.getView().setTranslationY(0);
    }
}
