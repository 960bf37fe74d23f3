/*
 * Starts a trim when the trim button is tapped: it turns the slider's handle fractions into
 * seconds and runs a TrimTask from the SCREEN track into SCREEN_TRIMMED, with TrimListener
 * receiving the result.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrimTask;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

final class TrimButtonListener implements View.OnClickListener {

    final TrimmerControl trimmer;

    TrimButtonListener(TrimmerControl trimmer) {
        this.trimmer = trimmer;
    }

    public final void onClick(View view) {
        // Disabled before the task starts so a second tap cannot launch a second trim;
        // TrimListener sets its later state.
        view.setEnabled(false);
        EditSession session = ((SessionPlayerView)this.trimmer.playerView).getSession();
        // Selected range in seconds
        double startSeconds = this.trimmer.playerView.getDuration() * this.trimmer.trimSlider.getMinValue() / 1000.0F;
        // Duration is in milliseconds: 30000 ms with a handle at 0.8 gives 24.0 s.
        double endSeconds = this.trimmer.playerView.getDuration() * this.trimmer.trimSlider.getMaxValue() / 1000.0F;
        new TrimTask(session, TrackType.SCREEN, TrackType.SCREEN_TRIMMED, startSeconds, endSeconds, new TrimListener(this.trimmer)).execute(new Void[0]);
        EventAnalytics.trackEvent(this.trimmer.playerView, "trimButtonPressed");
    }
}
