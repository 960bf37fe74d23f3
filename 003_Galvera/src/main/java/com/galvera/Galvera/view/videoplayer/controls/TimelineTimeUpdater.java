package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Posted to the view thread to write elapsed and remaining time as mm:ss.
 */
final class TimelineTimeUpdater implements Runnable {
    final int currentTime;
    final int finishedTime;
    final SeekBarLayer timeline;

    TimelineTimeUpdater(SeekBarLayer timeline, int currentTime, int finishedTime) {
        this.timeline = timeline;
        this.currentTime = currentTime;
        this.finishedTime = finishedTime;
    }

    public final void run() {
        if (this.timeline.elapsedText != null) {
            // For example, 125000 ms gives 02:05. Minutes do not wrap at an hour, so 3725000 ms
            // gives 62:05.
            int minutes = this.currentTime / 1000 / 60;
            int seconds = this.currentTime / 1000 % 60;

            String timeString = String.format("%02d:%02d", minutes, seconds);

            this.timeline.elapsedText.setText(timeString);
        }

        if (this.timeline.leftText != null) {
            // Remaining time is total minus current, shown with a leading minus.
            int timeLeft = this.finishedTime - this.currentTime;

            int minutes = timeLeft / 1000 / 60;
            int seconds = timeLeft / 1000 % 60;

            String timeString = String.format("-%02d:%02d", minutes, seconds);

            this.timeline.leftText.setText(timeString);
        }
    }
}
