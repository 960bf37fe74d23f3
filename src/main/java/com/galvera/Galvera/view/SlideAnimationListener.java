/*
 * Moves the bar's real position to match the ends of a slide animation: after sliding out it sits
 * one bar-height up, and before sliding in it is reset to zero.
 */
package com.galvera.Galvera.view;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class SlideAnimationListener implements AnimationListener
{
    final TopBarView topBar;
    final int direction;

    SlideAnimationListener(TopBarView topbar, int direction) {
        this.topBar = topbar;
        this.direction = direction;
    }

    /**
     * View animations only move the drawing, so without this the bar's real position would stay
     * where it was.
     */
    public void onAnimationEnd(Animation animation) {
        if (direction == TopBarView.ANIM_OUT)
            topBar.getView().setTranslationY(-topBar.getView().getHeight());
    }

    public void onAnimationRepeat(Animation animation) { }

    public void onAnimationStart(Animation animation) {
        if (direction == TopBarView.ANIM_IN)
            topBar.getView().setTranslationY(0);
    }
}
