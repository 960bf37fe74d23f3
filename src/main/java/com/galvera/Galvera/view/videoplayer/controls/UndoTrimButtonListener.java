/*
 * Click handler that calls back into the trimmer control it was built with, resetting that control
 * and then logging an event against the control's player view.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;

/**
 * Reverts to the untrimmed video and reports the action.
 */
final class UndoTrimButtonListener implements View.OnClickListener {
  
    final TrimmerControl trimmer;

    UndoTrimButtonListener(TrimmerControl trimmer) {
        this.trimmer = trimmer;
    }

    public final void onClick(View view) {
        // The event below is tracked only after resetToOriginal returns.
        this.trimmer.resetToOriginal();
        EventAnalytics.trackEvent(this.trimmer.playerView, "undoTrimButtonPressed");
    }
}
