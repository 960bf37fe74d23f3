/*
 * Keeps a draggable overlay pinned to one of the four corners of its parent view. When a drag
 * ends, onTouchUp picks the corner whose quadrant holds the dragged view's center, stores it in
 * origin and calls applyOrigin. applyOrigin posts a short-delayed task that moves the view flush
 * to that corner. Configuration changes reapply the stored corner. Attach and detach first switch
 * the dragged view between padding and defaultPadding, then call the onPlayerAttached and
 * onPlayerDetached hooks that subclasses override.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.controls.DraggableView;

public abstract class CornerOverlay extends DraggableView {

    /**
     * The corner currently in force, shared by onTouchUp, applyOrigin and the posted task; the
     * task reads it when it runs, not when it is posted.
     */
    protected GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
    /**
     * Padding put back on detach; while null, detach changes neither padding nor corner.
     */
    public Rect defaultPadding = null;
    /**
     * Padding applied on attach; while null, attach changes neither padding nor corner.
     */
    public Rect padding = null;

    public CornerOverlay(Context context) {
        super(context);
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) {
        super.onConfigurationChanged(player, newConfig);
        // The parent may have a new size after the change, so the corner offsets, which depend on
        // its width and height, are recomputed.
        applyOrigin(origin);
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);

        // Snap to the corner of the quadrant that holds the overlay's center
        GalveraFaceCamPreviewOrigin newOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;

        float threshold;
        float x;
        float y;
        // With no dragged view, the overlay falls back to TOP_LEFT.
        if(draggedView != null) {
            ViewParent parent = draggedView.getParent();
            if (parent != null && parent instanceof View) {
                // Comparisons are strict, so a center exactly on the midline counts as left or
                // top. Example: parent 1000 wide, view at x 600 and 200 wide gives center 700 >
                // 500, so the right half.
                threshold = ((View) parent).getWidth() / 2.0f;
                x = draggedView.getX() + draggedView.getWidth() / 2.0f;
                if (x > threshold) {
                    newOrigin = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
                }

                threshold = ((View) parent).getHeight() / 2.0f;
                y = draggedView.getY() + draggedView.getHeight() / 2.0f;
                // The vertical test combines with the horizontal result: lower half plus right
                // gives BOTTOM_RIGHT, lower half plus left gives BOTTOM_LEFT, and the upper half
                // keeps the horizontal choice.
                if (y > threshold) {
                    if (newOrigin == GalveraFaceCamPreviewOrigin.TOP_RIGHT) {
                        newOrigin = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
                    }
                    else {
                        newOrigin = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
                    }
                } else if (newOrigin != GalveraFaceCamPreviewOrigin.TOP_RIGHT) {
                    newOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
                }
            } else {
                newOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
            }
        }
        origin = newOrigin;
        applyOrigin(origin);
    }

    public final void applyOrigin(GalveraFaceCamPreviewOrigin _origin) {
        if (origin != _origin)
            origin = _origin;

        // A drag is treated as over whenever a corner is applied, including on attach and
        // configuration changes.
        dragging = false;
        if(draggedView != null) {
            ViewParent parent = draggedView.getParent();
            if (parent != null && parent instanceof View) {
                // The move runs as a task posted about 1 ms later, so the parent and view sizes it
                // uses are the ones current when the task runs.
                getView().postDelayed(new Runnable() {
                    public void run() {
                        if (parent != null) {
                            switch (origin) {
                                case TOP_LEFT:
                                    draggedView.setX(0);
                                    draggedView.setY(0);
                                    break;
                                case TOP_RIGHT:
                                    // Right corners place the view's right edge on the parent's
                                    // right edge. Example: parent 1080 wide, view 300 wide gives x
                                    // = 780.
                                    draggedView.setX(((View) parent).getWidth() - draggedView.getWidth());
                                    draggedView.setY(0);
                                    break;
                                case BOTTOM_LEFT:
                                    draggedView.setX(0.0f);
                                    draggedView.setY(((View) parent).getHeight() - draggedView.getHeight());
                                    break;
                                case BOTTOM_RIGHT:
                                    draggedView.setX(((View) parent).getWidth() - draggedView.getWidth());
                                    draggedView.setY(((View) parent).getHeight() - draggedView.getHeight());
                                    break;
                            }
                            // Both the view and its parent are re-laid-out and redrawn so the new
                            // position shows at once.
                            draggedView.requestLayout();
                            draggedView.invalidate();
                            ((View) parent).requestLayout();
                            ((View) parent).invalidate();
                        }
                    }
                }, 1);
            }
        }
    }

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {
        super.onAttached(player);
        // Padding is applied before applyOrigin so the posted move positions the view after its
        // padding has changed.
        if(draggedView != null) {
            if (padding != null) {
                draggedView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                applyOrigin(origin);
            }
        }
        // The subclass hook runs last, and runs even when there is no dragged view or no padding.
        onPlayerAttached(player);
    }

    @Override
    public final void onDetached(GalveraGenericVideoPlayerView player) {
        super.onDetached(player);
        if(draggedView != null) {
            if (defaultPadding != null) {
                draggedView.setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom);
                applyOrigin(origin);
            }
        }
        // The subclass hook runs after the default padding is restored, whether or not any was
        // restored.
        onPlayerDetached(player);
    }

    /**
     * Hooks of the overlays, called once the attach or detach above is done.
     */
    public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
    }

    public void onPlayerDetached(GalveraGenericVideoPlayerView player) {
    }
}
