/*
 * Click handler for the timeline's stop button that ends the recording through the countdown's
 * owning MicrophoneEditor.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.view.View;
import android.view.View.OnClickListener;

final class StopButtonListener implements OnClickListener {
    final RecordingCountdown countdown;

	StopButtonListener(RecordingCountdown countdown) {
		this.countdown = countdown;
	}

	@Override public final void onClick(View v) {
		countdown.owner.stopRecording();
	}
}
