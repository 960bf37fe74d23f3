/*
 * Writes a time position in milliseconds to two labels, as elapsed "mm:ss" and remaining "-mm:ss".
 * Either label may be null and is then skipped.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.widget.TextView;

class TimelineTimeUpdater implements Runnable {
    final int currentTime;
    final int finishedTime;
    final TextView elapsedText;
    final TextView leftText;

    TimelineTimeUpdater(SeekBarLayer timeline, int currentTime, int finishedTime) {
        this(timeline.elapsedText, timeline.leftText, currentTime, finishedTime);
    }

    /** For the other timelines (TrimmedLayer, TimelineView), which hold the same two labels. */
    TimelineTimeUpdater(TextView elapsedText, TextView leftText, int currentTime, int finishedTime) {
        this.elapsedText = elapsedText;
        this.leftText = leftText;
        this.currentTime = currentTime;
        this.finishedTime = finishedTime;
    }

    public final void run() {
        if (this.elapsedText != null) {
            // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "02:05"; past 99
            // minutes the field grows beyond two digits.
            int minutes = this.currentTime / 1000 / 60;
            int seconds = this.currentTime / 1000 % 60;

            String timeString = String.format("%02d:%02d", minutes, seconds);

            this.elapsedText.setText(timeString);
        }

        if (this.leftText != null) {
            // For example, 180000 - 125000 = 55000 ms, shown as "-00:55".
            int timeLeft = this.finishedTime - this.currentTime;

            int minutes = timeLeft / 1000 / 60;
            int seconds = timeLeft / 1000 % 60;

            String timeString = String.format("-%02d:%02d", minutes, seconds);

            this.leftText.setText(timeString);
        }
    }
}
