package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Writes the elapsed and remaining time of a TimelineView on its view's thread, as mm:ss and
 * -mm:ss.
 */
final class TimeLabelsUpdater implements Runnable {
    final TimelineView timeline;
    final int position;
    final int duration;

    TimeLabelsUpdater(TimelineView timeline, int position, int duration) {
        this.timeline = timeline;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public final void run() {
        if (this.timeline.elapsedView != null) {
            int minutes = this.position / 1000 / 60;
            int seconds = this.position / 1000 % 60;
            this.timeline.elapsedView.setText(String.format("%02d:%02d", minutes, seconds));
        }

        if (this.timeline.leftView != null) {
            int left = this.duration - this.position;
            int minutes = left / 1000 / 60;
            int seconds = left / 1000 % 60;
            this.timeline.leftView.setText(String.format("-%02d:%02d", minutes, seconds));
        }
    }
}
