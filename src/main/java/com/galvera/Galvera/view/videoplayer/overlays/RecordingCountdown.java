/*
 * Runs the countdown shown before a microphone recording and updates the countdown text on each
 * tick. When it finishes, it starts the owner's recorder and the player's playback. Any exception
 * while starting goes to the owner's stopRecording, which undoes the setup from
 * MicrophoneEditor.onPlayerAttached.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.os.CountDownTimer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;

final class RecordingCountdown extends CountDownTimer {
	final RelativeLayout parentLayout, countdownLayout;
	final TextView countdownText;
	final TrimmedLayer timeline;
	int lastSecond = 0;
    final MicrophoneEditor owner;

	// four second countdown, ticking once a second
	RecordingCountdown(MicrophoneEditor owner, TextView countdownText, RelativeLayout parentLayout, RelativeLayout countdownLayout, TrimmedLayer timeline) {
		super(4000, 1000);
		this.owner = owner;
		this.countdownText = countdownText;
		this.parentLayout = parentLayout;
		this.countdownLayout = countdownLayout;
		this.timeline = timeline;
	}

	@Override public final void onTick(long millisUntilFinished) {
		if(countdownText != null) {
            if(Math.round(millisUntilFinished) != lastSecond) {
            	// The remaining time is shown in whole seconds, truncated: 2980 ms left gives
            	// 2.98, which displays as 2.
            	lastSecond = (int) (Math.round(millisUntilFinished) / 1000f);
            	countdownText.setText(lastSecond + "");            	
            }
        }
	}

	@Override public final void onFinish() {
		try {
			CameraPreviewView.setRecording(true);
        	countdownText.setText(null);
			parentLayout.removeView(countdownLayout);
			
	        // Without autoPlay, the video plays muted during recording.
	        if (!owner.autoPlay) {
	            owner.playerView.setVolume(0.0f, 0.0f);
	        }
	        if(timeline != null) {
	        	// The stop button lives in the timeline component, and its listener calls the
	        	// owner's stopRecording.
	        	owner.stopButton = timeline.getView().findViewById(R.id.stopButton);
				owner.stopButton.setOnClickListener(new StopButtonListener(this));
	        }
			
			// MediaRecorder needs prepare before start; an exception from either, including one
			// from a null recorder, lands in the catch.
			owner.recorder.prepare();
			owner.recorder.start();
			
			owner.playerView.startPlayback();
		} catch (Exception e) {
			owner.stopRecording();
		}
	}
}
