/*
 * Base for overlay layers whose single dragged view snaps to one of four corners of its parent. A
 * drop picks the corner from the quadrant that holds the view's center and stores it in
 * faceCamOrigin. setOrigin then posts an OriginPositionRunnable that moves the view there after a
 * 1 ms delay. Attach and detach swap the view's padding between dragPadding and restPadding and
 * re-apply the corner. They then call the onPlayerAttached and onPlayerDetached hooks that
 * subclasses override.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

public abstract class DraggableOverlayView extends DraggableView
{
    /**
     * Corner the dragged view is pinned to. It is TOP_LEFT until a drop or setOrigin changes it,
     * and OriginPositionRunnable reads it when it runs.
     */
    protected GalveraFaceCamPreviewOrigin faceCamOrigin;
    /**
     * Padding applied to the dragged view on detach. While it is null, the detach padding swap and
     * re-pin are skipped.
     */
    public Rect restPadding;
    /**
     * Padding applied on attach. While it is null, onAttached applies neither padding nor corner.
     */
    public Rect dragPadding;

    public DraggableOverlayView(Context context)
    {
        super(context);
        this.faceCamOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
        this.restPadding = null;
        this.dragPadding = null;
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView view, Configuration configuration)
    {
        super.onConfigurationChanged(view, configuration);
        // Re-pins after a configuration change, because corner coordinates are computed from the
        // parent's current size.
        setOrigin(this.faceCamOrigin);
    }

    @Override
    protected void onTouchUp(MotionEvent event)
    {
        super.onTouchUp(event);
        // Snap to the corner of the quadrant the view was dropped in
        GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
        if (this.draggedView != null)
        {
            ViewParent parent = this.draggedView.getParent();
            if ((parent != null) && ((parent instanceof View)))
            {
                View parentView = (View)parent;
                float parentCenterX = parentView.getWidth() / 2.0F;
                float parentCenterY = parentView.getHeight() / 2.0F;
                float viewCenterX = this.draggedView.getX() + this.draggedView.getWidth() / 2.0F;
                float viewCenterY = this.draggedView.getY() + this.draggedView.getHeight() / 2.0F;
                // Example: a 1000x600 parent has its center at (500,300), and a 200x100 view at
                // (700,400) has its center at (800,450), so it goes BOTTOM_RIGHT. A center exactly
                // on a midline is not greater, so it counts as top or left. With no View parent
                // the corner stays TOP_LEFT.
                if ((viewCenterX > parentCenterX) && (viewCenterY > parentCenterY))
                    origin = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
                else if (viewCenterX > parentCenterX)
                    origin = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
                else if (viewCenterY > parentCenterY)
                    origin = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
            }
        }
        this.faceCamOrigin = origin;
        setOrigin(this.faceCamOrigin);
    }

    /**
     * Records the corner, ends the drag and schedules the move. The runnable reads faceCamOrigin
     * when it runs, so the last call before it fires decides the corner.
     */
    public final void setOrigin(GalveraFaceCamPreviewOrigin origin)
    {
        if (this.faceCamOrigin != origin)
        {
            this.faceCamOrigin = origin;
        }
        this.dragging = false;
        if (this.draggedView != null)
        {
            ViewParent parent = this.draggedView.getParent();
            // The move is posted on getView() instead of done now, so it runs later from the
            // message queue. With no dragged view or no View parent, nothing is scheduled but the
            // corner is still stored.
            if ((parent != null) && ((parent instanceof View)))
                this.getView().postDelayed(new OriginPositionRunnable(this, parent), 1L);
        }
    }

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView view)
    {
        super.onAttached(view);
        if ((this.draggedView != null) && (this.dragPadding != null))
        {
            this.draggedView.setPadding(this.dragPadding.left, this.dragPadding.top, this.dragPadding.right, this.dragPadding.bottom);
            this.setOrigin(this.faceCamOrigin);
        }
        // fadeIn runs on every attach, even when no dragged view or drag padding exists.
        this.fadeIn();
        onPlayerAttached(view);
    }

    @Override
    public final void onDetached(GalveraGenericVideoPlayerView view)
    {
        super.onDetached(view);
        // Detach mirrors attach: it applies restPadding and then re-pins to the stored corner
        // before the subclass hook runs.
        if ((this.draggedView != null) && (this.restPadding != null))
        {
            this.draggedView.setPadding(this.restPadding.left, this.restPadding.top, this.restPadding.right, this.restPadding.bottom);
            this.setOrigin(this.faceCamOrigin);
        }
        onPlayerDetached(view);
    }

    /**
     * Hooks of the overlays, called once the attach or detach above is done.
     */
    public void onPlayerAttached(GalveraGenericVideoPlayerView view)
    {
    }

    public void onPlayerDetached(GalveraGenericVideoPlayerView view)
    {
    }
}
