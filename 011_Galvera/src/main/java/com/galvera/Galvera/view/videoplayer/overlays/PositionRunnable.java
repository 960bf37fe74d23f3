package com.galvera.Galvera.view.videoplayer.overlays;

import android.view.View;
import android.view.ViewParent;

/**
 * Moves the overlay content to its corner, using the parent size at the time it runs.
 */
final class PositionRunnable
        implements Runnable
{
    final ViewParent parent;
    final OverlayBase overlay;

    PositionRunnable(OverlayBase paramOverlayBase, ViewParent paramViewParent)
    {
        overlay = paramOverlayBase;
        parent = paramViewParent;
    }

    public final void run()
    {
        View localView = (View)parent;
        if (localView != null)
        {
            switch (overlay.origin)
            {
                case TOP_LEFT:
                    overlay.getDraggedView().setX(0.0F);
                    overlay.getDraggedView().setY(0.0F);
                    break;
                case TOP_RIGHT:
                    // Right alignment is parent width minus content width. For example, 1280 - 200
                    // = 1080.
                    overlay.getDraggedView().setX(localView.getWidth() - overlay.getDraggedView().getWidth());
                    overlay.getDraggedView().setY(0.0F);
                    break;
                case BOTTOM_LEFT:
                    overlay.getDraggedView().setX(0.0F);
                    overlay.getDraggedView().setY(localView.getHeight() - overlay.getDraggedView().getHeight());
                    break;
                case BOTTOM_RIGHT:
                    overlay.getDraggedView().setX(localView.getWidth() - overlay.getDraggedView().getWidth());
                    overlay.getDraggedView().setY(localView.getHeight() - overlay.getDraggedView().getHeight());
                    break;
                default:
                    break;
            }
            // Both the content and the parent are invalidated so the new X and Y take effect in
            // the next frame.
            overlay.getDraggedView().requestLayout();
            overlay.getDraggedView().invalidate();
            localView.requestLayout();
            localView.invalidate();
        }
    }
}
