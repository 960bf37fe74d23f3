package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Polls the commentary recorder's peak amplitude every 100 ms and drives the ClipDrawable meter
 * level while CameraLayer records.
 */
final class VuMeterUpdater implements Runnable {
    final CameraLayer owner;

    VuMeterUpdater(CameraLayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.recording && owner.recorder != null && owner.handler != null) {
            owner.vuMeterDrawable.setLevel(owner.recorder.getMaxAmplitude());
            owner.handler.postDelayed(this, 100);
        }
    }
}
