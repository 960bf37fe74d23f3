package com.galvera.Galvera.view;

import android.view.animation.Animation;

/**
 * Listens to the side menu slide of the top bar; its offset is set by NativeOverlayView, so nothing is
 * left to do when the slide ends.
 */
final class TopBarAnimationListener implements Animation.AnimationListener
{
    final NativeOverlayView overlay;

    TopBarAnimationListener(NativeOverlayView overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
    }
}
