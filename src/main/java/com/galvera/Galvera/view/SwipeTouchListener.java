/*
 * Turns drags on the top bar view into side menu drag callbacks. Each ACTION_DOWN records the raw
 * X and the bar's current translation, and later events report that translation plus the distance
 * moved, clamped at 0. For example, a down at x=100 with translation 50 followed by a move to x=40
 * gives 50 - 60 = -10, which is reported as 0. Returning true consumes every event, so the view
 * keeps receiving the whole gesture.
 */
package com.galvera.Galvera.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class SwipeTouchListener implements OnTouchListener {
    private float downX                 = -1.0f;
    private float startTranslationX     = 0.0f;

    final TopBar topBar;

    SwipeTouchListener(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            startTranslationX = topBar.getView().getTranslationX();

            if(topBar.sideMenuListener != null) {
                topBar.sideMenuListener.onDragStart();
            }
        }
        float distance = event.getRawX() - downX;
        float newTranslation = startTranslationX + distance;

        // clamp to non-negative values
        if(newTranslation < 0) {
            newTranslation = 0.0f;
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if(topBar.sideMenuListener != null) {
                topBar.sideMenuListener.onDrag(newTranslation);
            }
        }
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if(topBar.sideMenuListener != null) {
                topBar.sideMenuListener.onDragEnd(newTranslation);
            }
        }
        return true;
    }
}
