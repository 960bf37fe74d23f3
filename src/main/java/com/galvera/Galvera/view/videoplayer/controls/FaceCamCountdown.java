package com.galvera.Galvera.view.videoplayer.controls;

import android.os.CountDownTimer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.view.videoplayer.CameraPreviewView;

/**
 * Counts 3-2-1 over the player before the face-cam recording of a ScreenLayer starts; at the end
 * it removes the countdown, prepares and starts the camera recorder and plays the screen video
 * from the start, so the clip lines up with it. A recorder that fails to start ends the recording.
 */
final class FaceCamCountdown extends CountDownTimer {
    final ScreenLayer owner;
    final TextView countdownText;
    final RelativeLayout parentLayout;
    final RelativeLayout countdownLayout;
    final TrimmedLayer timeline;
    int lastSecond = 0;

    FaceCamCountdown(ScreenLayer owner, TextView countdownText, RelativeLayout parentLayout, RelativeLayout countdownLayout, TrimmedLayer timeline) {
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
        try {
            CameraPreviewView.setRecording(true);
            if (countdownText != null) {
                countdownText.setText(null);
            }
            parentLayout.removeView(countdownLayout);
            if (timeline != null) {
                timeline.fadeIn();
            }
            ScreenLayer.prepareRecorder(owner);
            owner.recorder.prepare();
            owner.recorder.start();
            owner.playerView.startPlayback();
        } catch (Exception e) {
            owner.stopRecording();
        }
    }
}
