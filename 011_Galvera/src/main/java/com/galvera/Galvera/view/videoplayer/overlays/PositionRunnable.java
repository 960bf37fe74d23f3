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
                    overlay.content.setX(0.0F);
                    overlay.content.setY(0.0F);
                    break;
                case TOP_RIGHT:
                    // Right alignment is parent width minus content width. For example, 1280 - 200
                    // = 1080.
                    overlay.content.setX(localView.getWidth() - overlay.content.getWidth());
                    overlay.content.setY(0.0F);
                    break;
                case BOTTOM_LEFT:
                    overlay.content.setX(0.0F);
                    overlay.content.setY(localView.getHeight() - overlay.content.getHeight());
                    break;
                case BOTTOM_RIGHT:
                    overlay.content.setX(localView.getWidth() - overlay.content.getWidth());
                    overlay.content.setY(localView.getHeight() - overlay.content.getHeight());
                    break;
                default:
                    break;
            }
            // Both the content and the parent are invalidated so the new X and Y take effect in
            // the next frame.
            overlay.content.requestLayout();
            overlay.content.invalidate();
            localView.requestLayout();
            localView.invalidate();
        }
    }
}
