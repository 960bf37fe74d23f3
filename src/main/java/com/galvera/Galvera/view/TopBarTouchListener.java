/*
 * Turns touches on the top bar into horizontal drag callbacks. On press it records the raw finger
 * x and the bar's current x translation. Each later event gives the new x as that start plus the
 * finger's travel, clamped at zero. This value is sent as a drag while moving and as the drag end
 * on release or cancel, and every event is consumed.
 */
package com.galvera.Galvera.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class TopBarTouchListener implements OnTouchListener
{
    final TopBarView topBar;
    private float lastX;
    private float startX;

    public TopBarTouchListener(TopBarView topbar) {
        this.topBar = topbar;
        lastX = -1;
        startX = 0;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getRawX();
            startX = topBar.getView().getTranslationX();
            if (topBar.listener != null) {
                topBar.listener.onPressStart();
            }
        }
        // E.g. start 40, press at raw x 300, finger now at 250: 40 + (250 - 300) = -10, which is
        // clamped to 0.
        float newX = startX + (event.getRawX() - lastX);
        if (newX < 0)
            newX = 0;

        // Drag motion
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (topBar.listener != null) {
                topBar.listener.onDrag(newX);
            }
        }
        // Drag released
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (topBar.listener != null) {
                topBar.listener.onDragEnd(newX);
            }
        }
        return true;
    }
}
