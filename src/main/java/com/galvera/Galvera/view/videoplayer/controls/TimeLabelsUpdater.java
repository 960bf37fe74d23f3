package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Writes the elapsed and remaining time of a TimelineView on its view's thread, as mm:ss and
 * -mm:ss, as TimelineTimeUpdater does for the seek bar.
 */
final class TimeLabelsUpdater extends TimelineTimeUpdater {
    TimeLabelsUpdater(TimelineView timeline, int position, int duration) {
        super(timeline.elapsedView, timeline.leftView, position, duration);
    }
}
