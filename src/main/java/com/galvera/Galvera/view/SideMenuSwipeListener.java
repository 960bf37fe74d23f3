/*
 * Turns horizontal finger drags on the web view or its cover into side-menu slides. Each gesture
 * is classified once after ACTION_DOWN by which axis first moves beyond touchSlop; vertical or
 * undecided gestures are left to the view, except that lifting a finger while the menu is open
 * closes it. A horizontal drag moves the menu with setMenuOffset, snaps it open or shut on
 * release, and sets window.preventTap in the page meanwhile.
 */
package com.galvera.Galvera.view;

import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.config.Config;

final class SideMenuSwipeListener implements View.OnTouchListener {
    final EventSink eventSink;
    final View target;
    /**
     * downX of -1 means no drag has started; startTranslation is the target's offset when one did.
     */
    private float downX, startTranslation, startRawX;
    private float startRawY;
    private final double touchSlop;
    private boolean isVerticalScroll, isHorizontalScroll;

    SideMenuSwipeListener(EventSink eventSink2, View targetView) {
        eventSink = eventSink2;
        target = targetView;
        downX = -1;
        startTranslation = 0;
        touchSlop = Config.toPixels(1);
        startRawY = -1;
        startRawX = -1;
        isVerticalScroll = false;
        isHorizontalScroll = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only a gesture that moves horizontally before it moves vertically drags the menu
        boolean scrollingHorizontal = false;
        // A new touch clears the classification; downX resets only when a drag ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRawY = -1;
            startRawX = -1;
            isVerticalScroll = false;
            isHorizontalScroll = false;
        } else if (!eventSink.disableMenuSwipe && !isVerticalScroll) {
            if (isHorizontalScroll) {
                scrollingHorizontal = true;
            } else if (startRawY == -1) {
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                isHorizontalScroll = false;
            } else {
                double hDistance = Math.abs(startRawX - event.getRawX());

                if (Math.abs(startRawY - event.getRawY()) > touchSlop) {
                    isVerticalScroll = true;
                } else if (hDistance > touchSlop) {
                    isHorizontalScroll = true;
                }

                scrollingHorizontal = isHorizontalScroll;
            }
        }

        if (scrollingHorizontal == false) {
            // The release is consumed so the content does not also see the tap.
            if (event.getAction() == MotionEvent.ACTION_UP && eventSink.controller.isSideMenuVisible()) {
                eventSink.hideSideMenu();
                return true;
            } else {
                return false;
            }

        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && downX == -1) {
            downX = event.getRawX();
            startTranslation = target.getTranslationX();
            eventSink.controller.webView.evaluateJs("window.preventTap = true;");
        }

        // Offset follows the finger from where the drag began: downX 50, startTranslation 0 and
        // rawX 200 give 150, then clamped to 0..menu width.
        float nextX = (event.getRawX() - downX + startTranslation);
        if (nextX < 0) {
            nextX = 0;
        }

        if (nextX > eventSink.controller.sideMenu.view.getWidth()) {
            nextX = eventSink.controller.sideMenu.view.getWidth();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            eventSink.setMenuOffset(nextX);
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            eventSink.controller.webView.evaluateJs("window.preventTap = false;");

            // With width 300, releasing at 160 opens the menu and at 140 closes it.
            boolean bNextPage = nextX >= eventSink.controller.sideMenu.view.getWidth() / 2;
            if (bNextPage) {
                eventSink.showSideMenu();
            } else {
                eventSink.hideSideMenu();
            }
            downX = -1;
            startTranslation = 0;
        }

        // Returns false so the view still receives the events.
        return false;
    }
}
