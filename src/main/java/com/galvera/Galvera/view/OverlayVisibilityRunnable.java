/*
 * Reverses EventSink.hideOverlayViews synchronously: shows the side-menu overlay view if present
 * and the top bar's overlay.
 */
package com.galvera.Galvera.view;

import android.view.View;

public final class OverlayVisibilityRunnable implements Runnable {
    final EventSink eventSink;

    public OverlayVisibilityRunnable(EventSink eventSink2) {
        eventSink = eventSink2;
    }

    @Override
    public final void run() {
        if (eventSink.sideMenuView != null) {
            eventSink.sideMenuView.setVisibility(View.VISIBLE);
        }

        eventSink.controller.topBar.showOverlay();
    }
}
