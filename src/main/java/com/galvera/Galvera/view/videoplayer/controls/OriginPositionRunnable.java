/*
 * Deferred move of a DraggableOverlayView's dragged view to the corner in its faceCamOrigin, read
 * when the runnable runs rather than when it is posted. Corner positions are computed from the
 * parent's current size, and both views are then laid out and redrawn again.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;
import android.view.ViewParent;

final class OriginPositionRunnable
    implements Runnable
{
    final ViewParent parentView;
    final DraggableOverlayView owner;

    OriginPositionRunnable(DraggableOverlayView owner, ViewParent parentView)
    {
        this.owner = owner;
        this.parentView = parentView;
    }

    public final void run()
    {
        View parent = (View)this.parentView;
        if (parent != null)
        {
            // Example: a 1000x600 parent and a 200x100 view give TOP_RIGHT at (800,0), BOTTOM_LEFT
            // at (0,500) and BOTTOM_RIGHT at (800,500). Any other value moves nothing but still
            // triggers the relayout.
            switch (owner.faceCamOrigin)
            {
                case TOP_LEFT:
                    owner.draggedView.setX(0.0F);
                    owner.draggedView.setY(0.0F);
                    break;
                case TOP_RIGHT:
                    owner.draggedView.setX(parent.getWidth() - owner.draggedView.getWidth());
                    owner.draggedView.setY(0.0F);
                    break;
                case BOTTOM_LEFT:
                    owner.draggedView.setX(0.0F);
                    owner.draggedView.setY(parent.getHeight() - owner.draggedView.getHeight());
                    break;
                case BOTTOM_RIGHT:
                    owner.draggedView.setX(parent.getWidth() - owner.draggedView.getWidth());
                    owner.draggedView.setY(parent.getHeight() - owner.draggedView.getHeight());
                    break;
                default:
                    break;
            }
            owner.draggedView.requestLayout();
            owner.draggedView.invalidate();
            parent.requestLayout();
            parent.invalidate();
        }
    }
}
