package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Snaps the microphone avatar of a MicrophoneView back to its corner, once the layout asked for
 * after a toggle has run.
 */
final class MicrophoneToggleTask implements Runnable {
    final MicrophoneView view;

    MicrophoneToggleTask(MicrophoneView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.snapTo(this.view.position);
    }
}
