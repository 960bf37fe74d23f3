package com.galvera.Galvera.view.videoplayer.controls;

import android.os.CountDownTimer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.view.videoplayer.CameraPreviewView;

/**
 * Four-second countdown before CameraLayer's commentary recording starts, showing the remaining
 * whole seconds; when it ends the recorder and the playback start together.
 */
final class CountdownThread extends CountDownTimer {
    final CameraLayer owner;
    final TextView countdownText;
    final RelativeLayout parentLayout;
    final RelativeLayout countdownLayout;
    final TrimmedLayer timeline;
    int lastSecond = 0;

    CountdownThread(CameraLayer owner, TextView countdownText, RelativeLayout parentLayout, RelativeLayout countdownLayout, TrimmedLayer timeline) {
        super(4000, 1000);
        this.owner = owner;
        this.countdownText = countdownText;
        this.parentLayout = parentLayout;
        this.countdownLayout = countdownLayout;
        this.timeline = timeline;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        if (countdownText != null) {
            int second = (int) (millisUntilFinished / 1000);
            if (second != lastSecond) {
                lastSecond = second;
                countdownText.setText(String.valueOf(second));
            }
        }
    }

    @Override
    public final void onFinish() {
        // A recording already stopped, e.g. by an activity pause, is not started.
        if (!owner.recording) {
            parentLayout.removeView(countdownLayout);
            return;
        }
        try {
            CameraPreviewView.setRecording(true);
            if (countdownText != null) {
                countdownText.setText(null);
            }
            parentLayout.removeView(countdownLayout);
            if (timeline != null) {
                timeline.fadeIn();
            }
            owner.recorder.prepare();
            owner.recorder.start();
            owner.playerView.startPlayback();
        } catch (Exception e) {
            owner.stopRecording();
        }
    }
}
