package com.galvera.Galvera.view;

import android.view.animation.Animation;

/**
 * Listens to the side menu slide of the web view cover; its offset is set by NativeOverlayView, so nothing is
 * left to do when the slide ends. The top bar's and the web view's slide listeners build on it.
 */
class SideMenuCoverAnimationListener implements Animation.AnimationListener
{
    final NativeOverlayView overlay;

    SideMenuCoverAnimationListener(NativeOverlayView overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }
}
