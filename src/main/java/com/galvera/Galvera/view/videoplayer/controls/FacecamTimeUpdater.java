package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Posted to the view thread to write the commentary timeline's elapsed and remaining time as
 * mm:ss.
 */
final class FacecamTimeUpdater implements Runnable {
    final int currentTime;
    final int finishedTime;
    final TrimmedLayer timeline;

    FacecamTimeUpdater(TrimmedLayer timeline, int currentTime, int finishedTime) {
        this.timeline = timeline;
        this.currentTime = currentTime;
        this.finishedTime = finishedTime;
    }

    public final void run() {
        if (this.timeline.elapsedText != null) {
            int minutes = this.currentTime / 1000 / 60;
            int seconds = this.currentTime / 1000 % 60;
            this.timeline.elapsedText.setText(String.format("%02d:%02d", minutes, seconds));
        }

        if (this.timeline.leftText != null) {
            int timeLeft = this.finishedTime - this.currentTime;
            int minutes = timeLeft / 1000 / 60;
            int seconds = timeLeft / 1000 % 60;
            this.timeline.leftText.setText(String.format("-%02d:%02d", minutes, seconds));
        }
    }
}
