package com.galvera.Galvera.view;

import android.view.animation.Animation;

/**
 * Ends the web view's side menu slide. When the menu was opening (destination 0), the web view
 * keeps the menu width as its offset once the animation is over.
 */
final class SideMenuAnimationListener extends SideMenuCoverAnimationListener
{
    final int destination;

    SideMenuAnimationListener(NativeOverlayView overlay, int destination)
    {
        super(overlay);
        this.destination = destination;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        if (this.destination == 0 && this.overlay.controller != null)
        {
            this.overlay.controller.webView.setTranslationX(this.overlay.controller.sideMenu.getView().getWidth());
        }
    }
}
