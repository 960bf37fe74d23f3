package com.galvera.Galvera.view.videoplayer.controls;

/**
 * Posted to the view thread to write the commentary timeline's elapsed and remaining time as
 * mm:ss, as TimelineTimeUpdater does for the seek bar.
 */
final class FacecamTimeUpdater extends TimelineTimeUpdater {
    FacecamTimeUpdater(TrimmedLayer timeline, int currentTime, int finishedTime) {
        super(timeline.elapsedText, timeline.leftText, currentTime, finishedTime);
    }
}
