/*
 * Moves an overlay's dragged view into the corner of its parent named by the overlay's origin.
 * OverlayBase.setOrigin posts this runnable to the view's message queue, so positioning runs later
 * on the UI thread with the parent's size at that moment.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.view.View;
import android.view.ViewParent;

final class PositionRunnable
        implements Runnable
{
    final ViewParent parent;
    final OverlayBase overlay;

    PositionRunnable(OverlayBase overlay, ViewParent parent)
    {
        this.overlay = overlay;
        this.parent = parent;
    }

    public final void run()
    {
        View parentView = (View)parent;
        if (parentView != null)
        {
            // Right corners set X to parent width minus view width, and bottom corners do the same
            // for Y: a 300 px view in a 1080 px parent gets X 780. Any other origin value leaves
            // the view where it is.
            switch (overlay.origin)
            {
                case TOP_LEFT:
                    overlay.getDraggedView().setX(0.0F);
                    overlay.getDraggedView().setY(0.0F);
                    break;
                case TOP_RIGHT:
                    overlay.getDraggedView().setX(parentView.getWidth() - overlay.getDraggedView().getWidth());
                    overlay.getDraggedView().setY(0.0F);
                    break;
                case BOTTOM_LEFT:
                    overlay.getDraggedView().setX(0.0F);
                    overlay.getDraggedView().setY(parentView.getHeight() - overlay.getDraggedView().getHeight());
                    break;
                case BOTTOM_RIGHT:
                    overlay.getDraggedView().setX(parentView.getWidth() - overlay.getDraggedView().getWidth());
                    overlay.getDraggedView().setY(parentView.getHeight() - overlay.getDraggedView().getHeight());
                    break;
                default:
                    break;
            }
            // Layout is requested and the view redrawn for both the view and its parent so that
            // the new coordinates appear.
            overlay.getDraggedView().requestLayout();
            overlay.getDraggedView().invalidate();
            parentView.requestLayout();
            parentView.invalidate();
        }
    }
}
