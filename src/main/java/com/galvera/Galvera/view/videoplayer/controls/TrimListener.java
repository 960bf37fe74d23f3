/*
 * Receives the result of the trim started by TrimButtonListener and switches the trimmer between
 * its editing and trimmed states.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.TrimCallback;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

final class TrimListener implements TrimCallback {
    final TrimmerControl trimmer;

    TrimListener(TrimmerControl trimmer) {
        this.trimmer = trimmer;
    }

    @Override
    public final void onError() {
        // On error the trim button stays visible but dimmed and disabled; a later handle change
        // re-enables it through updateTrimButton.
        this.trimmer.trimButton.setVisibility(View.VISIBLE);
        this.trimmer.trimButton.setAlpha(0.3F);
        this.trimmer.trimButton.setEnabled(false);
    }

    @Override
    public final void onSuccess(TrackType options, String videoPath) {
        new StringBuilder("Trimming finished successfully: ").append(videoPath).toString();
        // On success the slider returns to the full range without handles, the trim button is
        // hidden, undo is shown, and the trimmed screen track plays; undoTrim reverses these
        // button changes.
        this.trimmer.trimSlider.setMinValue(0.0F);
        this.trimmer.trimSlider.setMaxValue(1.0F);
        this.trimmer.trimSlider.setShowMinMaxButtons(false);
        this.trimmer.trimButton.setEnabled(true);
        this.trimmer.trimButton.setVisibility(View.GONE);
        this.trimmer.undoTrimButton.setVisibility(View.VISIBLE);
        ((SessionPlayerView) this.trimmer.playerView).playScreenTrimmed();
        EventAnalytics.trackEvent(this.trimmer.playerView, "enterTrimmedState");
    }
}
