/*
 * Base for the player overlays whose view can be dragged and snaps to one of the parent's four
 * corners. Releasing a drag picks the quadrant that holds the view's center and stores it in
 * origin. setOrigin then posts a PositionRunnable that moves the view into that corner. Attach and
 * detach swap the view between its custom and default padding, place it again, and then call the
 * onPlayerAttached and onPlayerDetached hooks.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.controls.DraggableView;

public abstract class OverlayBase extends DraggableView
{
  /**
   * Shared with PositionRunnable, which reads it to choose the corner.
   */
  protected GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
  /**
   * Subclasses fill both rectangles. When a rectangle is null, attach or detach leaves the padding
   * and position alone.
   */
  public Rect defaultPadding = null;
  public Rect customPadding = null;

  public OverlayBase(Context context)
  {
    super(context);
  }

  @Override
  public void onConfigurationChanged(GalveraGenericVideoPlayerView playerView, Configuration newConfig)
  {
    super.onConfigurationChanged(playerView, newConfig);
    // Places the view again after a configuration change, so a right or bottom corner is worked
    // out from the parent's new size.
    setOrigin(origin);
  }

  @Override
  protected void onTouchUp(MotionEvent event)
  {
    super.onTouchUp(event);
    ViewParent parent;
    GalveraFaceCamPreviewOrigin newOrigin;
    // Snap to the quadrant of the parent that holds the overlay's center
    if ((draggedView != null) && ((parent = draggedView.getParent()) != null) && (parent instanceof View))
    {
      View parentView = (View)parent;
      // Ties go to the left or top because the tests are strict. In a 1000 by 600 parent, a center
      // at (700, 200) passes the X test but not the Y test, so the view snaps to TOP_RIGHT.
      float parentCenterX = parentView.getWidth() / 2.0F;
      float parentCenterY = parentView.getHeight() / 2.0F;
      float centerX = draggedView.getX() + draggedView.getWidth() / 2.0F;
      float centerY = draggedView.getY() + draggedView.getHeight() / 2.0F;
      if ((centerX > parentCenterX) && (centerY > parentCenterY))
        newOrigin = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
      else if (centerX > parentCenterX)
        newOrigin = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
      else if (centerY > parentCenterY)
        newOrigin = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
      else
        newOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }
    else
    {
      newOrigin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }
    origin = newOrigin;
    setOrigin(origin);
  }

  public final void setOrigin(GalveraFaceCamPreviewOrigin newOrigin)
  {
    if (origin != newOrigin)
      origin = newOrigin;
    // Clears the dragging flag inherited from DraggableView.
    dragging = false;
    ViewParent parent;
    // When the view has no View parent, only origin is stored, and a later call such as the one in
    // onAttached places it.
    if ((draggedView != null) && ((parent = draggedView.getParent()) != null) && (parent instanceof View))
    {
      // Posting runs the positioning on a later turn of the view's message queue rather than
      // inside this call.
      getView().postDelayed(new PositionRunnable(this, parent), 1L);
    }
  }

  @Override
  public final void onAttached(GalveraGenericVideoPlayerView playerView)
  {
    super.onAttached(playerView);
    if ((draggedView != null) && (customPadding != null))
    {
      draggedView.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);
      setOrigin(origin);
    }
    // The view fades in before the subclass hook runs.
    fadeIn();
    onPlayerAttached(playerView);
  }

  @Override
  public final void onDetached(GalveraGenericVideoPlayerView playerView)
  {
    super.onDetached(playerView);
    if ((draggedView != null) && (defaultPadding != null))
    {
      draggedView.setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom);
      setOrigin(origin);
    }
    onPlayerDetached(playerView);
  }

  // Hooks of the overlays, called once the attach or detach above is done.
  public void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
  {
  }

  public void onPlayerDetached(GalveraGenericVideoPlayerView playerView)
  {
  }
}
