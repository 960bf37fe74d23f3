/*
 * Base component that lets a chosen view be dragged by touch and tells drags from taps. onTouch
 * routes down, move and up or cancel events to overridable hooks; the move hook shifts the view by
 * each change in raw screen position, and the up hook marks the gesture as a drag when the view
 * ended more than 5 dp from where it started. onClick then calls onTap only for gestures that were
 * not drags.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.view.videoplayer.PlayerComponent;

public abstract class DraggableView extends PlayerComponent implements View.OnClickListener, View.OnTouchListener {
	protected View draggedView = null;
	
	/**
	 * setDraggedView must have been called first; clearing dragged lets every new gesture start as
	 * a possible tap.
	 */
	protected void onTouchDown(MotionEvent motion) {
		lastRawX = motion.getRawX();
		lastRawY = motion.getRawY();
		viewStartX = draggedView.getX();
		viewStartY = draggedView.getY();
		dragged = false;
		dragging = true;
	}
	
	protected void onTouchMove(MotionEvent motion) {
		if (dragging) {
			float rawX = motion.getRawX();
			float rawY = motion.getRawY();
			// Raw screen coordinates are used because coordinates relative to the view would shift
			// as the view itself moves.
			float dx = rawX - lastRawX;
			float dy = rawY - lastRawY;
			
			draggedView.setX(draggedView.getX() + dx);
			draggedView.setY(draggedView.getY() + dy);
			lastRawX = rawX;
			lastRawY = rawY;
		}
	}
	
	protected void onTouchUp(MotionEvent motion) {
		if (dragging) {
			float dx = viewStartX - draggedView.getX();
			float dy = viewStartY - draggedView.getY();
			double length = Math.sqrt(Math.pow((double) dx, 2.0D)
					+ Math.pow((double) dy, 2.0D));
			// densityDpi / 160 gives pixels per dp: at 480 dpi that is 3, so a net move of 12 px
			// is 4 dp and still counts as a tap, while 18 px is 6 dp and counts as a drag.
			float dpi = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
			float distance = (float) length / dpi;
			
			// A move of more than 5 dp counts as a drag, so the following click is ignored
			if (distance > 5.0F) {
				dragged = true;
			}
			
			dragging = false;
		}
	}
	
	protected boolean dragging = false;
	private boolean dragged = false;
	private float viewStartX;
	private float viewStartY;
	private float lastRawX;
	private float lastRawY;
	
	public DraggableView(Context context) {
		super(context);
	}
	
	public final void setDraggedView(View view) {
		draggedView = view;
	}

	public final View getDraggedView() {
		return draggedView;
	}
	
	public void onTap(View view) {
	}
	
	public final void attachTouchListeners(View view) {
		if (view != null) {
			view.setOnTouchListener(this);
			view.setOnClickListener(this);
		}
	}
	
	public boolean onTouch(View view, MotionEvent motion) {
		// UP and CANCEL both end the drag.
		switch (motion.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(motion);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(motion);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouchUp(motion);
		default:
			break;
		}
		
		// Returning false lets the view keep handling the touch, so its click listener still fires
		// and onClick decides between tap and drag.
		return false;
	}
	
	public void onClick(View view) {
		if (!this.dragged) {
			this.onTap(view);
		}
		
	}
}
