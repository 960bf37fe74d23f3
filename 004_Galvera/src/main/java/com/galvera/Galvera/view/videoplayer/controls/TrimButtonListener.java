package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventNotifier;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.RecordingSession;
import com.galvera.Galvera.data.session.TrimTask;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

/**
 * Starts an asynchronous trim of the screen recording to the selected range.
 */
final class TrimButtonListener implements View.OnClickListener {

    final TrimmerControl trimmer;

    TrimButtonListener(TrimmerControl trimmer) {
        this.trimmer = trimmer;
    }

    public final void onClick(View view) {
        // Disabled at once so a second tap cannot start another trim while one runs.
        view.setEnabled(false);
        RecordingSession session = ((SessionPlayerView)this.trimmer.playerView).getSession();
        // Selected range in seconds
        double startSeconds = this.trimmer.playerView.getDuration() * this.trimmer.rangeSlider.getMinValue() / 1000.0F;
        double endSeconds = this.trimmer.playerView.getDuration() * this.trimmer.rangeSlider.getMaxValue() / 1000.0F;
        new TrimTask(session, EncoderOptions.SCREEN, EncoderOptions.SCREEN_TRIMMED, startSeconds, endSeconds, new TrimListener(this.trimmer)).execute(new Void[0]);
        EventNotifier.sendPlayerEvent((GalveraGenericVideoPlayerView) this.trimmer.playerView, "trimButtonPressed");
    }
}
