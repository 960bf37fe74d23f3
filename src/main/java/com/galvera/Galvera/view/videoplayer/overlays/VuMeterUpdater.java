/*
 * Polls the recorder's peak amplitude every 100 ms while recording and passes it to the VU meter
 * drawable without scaling.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

final class VuMeterUpdater implements Runnable {
    final MicrophoneEditor owner;

	VuMeterUpdater(MicrophoneEditor owner) {
		this.owner = owner;
	}

	@Override public final void run() {
		if (owner.recording) {
			int n = owner.recorder.getMaxAmplitude();
			owner.vuMeter.setLevel(n);
			// The repost happens only inside the check, so the chain ends once recording is false.
			owner.handler.postDelayed(this, 100);
		}
	}
}
