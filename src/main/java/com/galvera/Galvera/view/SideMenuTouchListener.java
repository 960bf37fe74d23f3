/*
 * Turns horizontal drags on a content view into side menu movement. Each gesture first picks a
 * direction: once movement passes the touch slop vertically the rest of the gesture is left alone,
 * and horizontally it is captured. Captured moves set the menu offset within 0 and the menu width,
 * and on release the menu opens or closes at the halfway point. While a drag is in progress the
 * page is told to ignore taps.
 */
package com.galvera.Galvera.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.galvera.Galvera.config.Config;

final class SideMenuTouchListener implements OnTouchListener {

	/**
	 * The view's translation when the drag began; finger travel is added to it.
	 */
	private float  startTranslation;
	/**
	 * -1 means no drag is in progress; set on the first captured move.
	 */
	private float  startX;
	/**
	 * -1 until the first event after ACTION_DOWN, which becomes the gesture's reference point.
	 */
	private float  downX;
	private float  downY;
	/**
	 * Config.toPixels(1); movement on either axis must pass this before the direction is decided.
	 */
	private final double touchSlop;
	private boolean            isVerticalScroll;
	private boolean            isHorizontalScroll;
	final   NativeOverlayView  overlay;
	final   View view;

	SideMenuTouchListener(NativeOverlayView overlay, View view) {
		super();
		this.overlay = overlay;
		this.view = view;

		startX = -1;
		startTranslation = 0;
		touchSlop = Config.toPixels(1);

		downY = -1;
		downX = -1;
		isVerticalScroll = false;
		isHorizontalScroll = false;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean captureEvent = false;

		// A new gesture forgets the previous direction and reference point.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = -1;
			downY = -1;
			isVerticalScroll = false;
			isHorizontalScroll = false;
		} else if (!overlay.menuSwipeDisabled && !isVerticalScroll) {
			if (isHorizontalScroll) {
				captureEvent = true;
			} else if (downY == -1) {
				downX = event.getRawX();
				downY = event.getRawY();
				isHorizontalScroll = false;
			} else {
				final double deltaX = Math.abs(downX - event.getRawX());
				final double deltaY = Math.abs(downY - event.getRawY());

				// Vertical wins when both axes pass the slop in the same event: with a 3 px slop,
				// moving 5 px right and 4 px down counts as vertical.
				if (deltaY > touchSlop) {
					isVerticalScroll = true;
				} else if (deltaX > touchSlop) {
					isHorizontalScroll = true;
				}

				captureEvent = isHorizontalScroll;
			}
		}

		if (!captureEvent) {
			// An uncaptured release while the menu is open closes it and consumes the event, so a
			// tap on the shifted content closes the menu.
			if (event.getAction() == MotionEvent.ACTION_UP && overlay.controller.isSideMenuVisible()) {
				overlay.hideSideMenu();
				return true;
			}
			return false;
		}

		// The first captured move records the finger position and current translation, and sets
		// window.preventTap in the page.
		if (event.getAction() == MotionEvent.ACTION_MOVE && startX == -1) {
			startX = event.getRawX();
			startTranslation = view.getTranslationX();
			overlay.controller.webView.evaluateJs("window.preventTap = true;");
		}

		// Finger travel plus the starting translation, kept within 0 and the menu width: from 0
		// with a 300 px menu, a 120 px move gives 120 and a 400 px move gives 300.
		float offset = event.getRawX() - startX + startTranslation;

		if (offset < 0) {
			offset = 0;
		}
		if (offset > overlay.controller.sideMenu.getView().getWidth()) {
			offset = overlay.controller.sideMenu.getView().getWidth();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			overlay.setSideMenuOffset(offset);
		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			overlay.controller.webView.evaluateJs("window.preventTap = false;");
			// Releasing at half the width or more opens the menu: with a 300 px menu, 150 opens
			// and 149 closes; integer division makes half of 301 equal to 150.
			if (offset >= overlay.controller.sideMenu.getView().getWidth() / 2) {
				overlay.showSideMenu();
			} else {
				overlay.hideSideMenu();
			}

			startX = -1;
			startTranslation = 0;
		}

		// Captured events also return false, so the view's own handling still receives them.
		return false;
	}
}
