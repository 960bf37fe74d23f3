/*
 * Wraps a touch listener so that its result is ignored and every touch event is reported as
 * consumed.
 */
package com.galvera.Galvera.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class ChainedTouchListener implements OnTouchListener {

	final NativeOverlayView overlay;
	final OnTouchListener delegate;

	ChainedTouchListener(NativeOverlayView overlay, OnTouchListener delegate) {
		this.overlay = overlay;
		this.delegate = delegate;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		delegate.onTouch(v,event);
		// Returning true means the view's own onTouchEvent never runs for these events.
		return true;
	}
}
