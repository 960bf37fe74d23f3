package com.galvera.Galvera.view;

/**
 * Listens to the side menu slide of the top bar; its offset is set by NativeOverlayView, so nothing is
 * left to do when the slide ends.
 */
final class TopBarAnimationListener extends SideMenuCoverAnimationListener
{
    TopBarAnimationListener(NativeOverlayView overlay)
    {
        super(overlay);
    }
}
