/*
 * Shows the video timeline: a range slider with elapsed and remaining time labels. Player position
 * updates move the slider, unless the user is scrubbing. The labels are refreshed at most every
 * 500 ms by posting a TimelineTimeUpdater to the view. Touching the slider pauses playback.
 * Dragging seeks at most every 220 ms, and only once the previous seek has rendered. On release, a
 * seek that the throttle refused is forced, and playback resumes if it was running.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.RangeSliderListener;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

/**
 * Control layer for showing the video seekbar
 */
public final class SeekBarLayer extends ViewLifecycleAdapter implements RangeSliderListener {
    private View timelineView;
    private GalveraRangeSlider rangeSlider;
    TextView elapsedText;
    TextView leftText;
    private long lastUpdateTime;
    private int updateIntervalMs = 500;
    private int seekIntervalMs = 220;
    private long lastSeekTime = 0;
    private boolean seeking;
    /**
     * True from touch down until release, so position updates do not move the slider under the
     * finger.
     */
    private boolean scrubbing;
    /**
     * Whether the latest drag seek actually ran; the release reads it to decide whether a forced
     * seek is needed.
     */
    private boolean seekAccepted;
    private boolean wasPlaying = false;

    public SeekBarLayer(Context context) {
        super(context);

        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);

        timelineView = inflate(R.layout.galvera_video_timeline);

        rangeSlider = (GalveraRangeSlider) timelineView.findViewById(R.id.videoRangeSlider);
        rangeSlider.setListener(this);

        elapsedText = (TextView) timelineView.findViewById(R.id.videoTimeElapsedTextView);
        leftText = (TextView) timelineView.findViewById(R.id.videoTimeLeftTextView);

        seeking = false;
        scrubbing = false;
    }

    @Override
    public final String getComponentTag() {
        return "timeline";
    }

    @Override
    public final View getView() {
        return timelineView;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        // The timeline spans the full width at its own height, pinned to the bottom of the player.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        timelineView.setLayoutParams(lp);
    }

    @Override
    public final void onRendered(GalveraGenericVideoPlayerView player) {
        super.onRendered(player);

        seeking = false;
    }

    private boolean seekToFraction(float fraction, boolean force) {
        // A seek runs only when no earlier seek is marked pending, unless forced, and at least
        // seekIntervalMs (220 ms) has passed since the last one. In this class, seeking is set
        // back to false only in onRendered (seek complete).
        if ((!seeking || force) && System.currentTimeMillis() >= (lastSeekTime + seekIntervalMs)) {
            seeking = true;
            // The slider fraction becomes a time in milliseconds; for example, 0.25 of a 120000 ms
            // video seeks to 30000.
            playerView.seekTo((int) (fraction * playerView.getDuration()));
            lastSeekTime = System.currentTimeMillis();
            return true;
        } else {
            new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).append(" < ").append((lastSeekTime + seekIntervalMs)).toString();
            return false;
        }
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int val, int max) {
        if (!scrubbing) {
            // The position becomes a slider fraction; for example, 45000 of 180000 gives 0.25.
            rangeSlider.setValue((float) val / (float) max);
        }

        final SeekBarLayer control = this;

        // lastUpdateTime holds the earliest time of the next label refresh, not the time of the
        // last one.
        if (System.currentTimeMillis() >= control.lastUpdateTime) {
            // The values are captured now, and the label update runs later on the view's UI
            // thread.
            control.timelineView.post(new TimelineTimeUpdater(control, val, max));

            control.lastUpdateTime = System.currentTimeMillis() + control.updateIntervalMs;
        }
    }

    @Override
    public final void onPositionChanged(GalveraGenericVideoPlayerView player, int progress) {
        super.onPositionChanged(player, progress);

        // Buffered progress arrives as a percentage; for example, 40 becomes 0.4 on the slider.
        rangeSlider.setStreamProgress((float) progress / 100f);
    }

    @Override
    public final void onRangeReset() {}

    @Override
    public final void onRangeDragEnded(GalveraRangeSlider slider) {}

    @Override
    public final void onSliderTouchUp() {}

    @Override
    public final void onRangeDragStarted(GalveraRangeSlider slider) {}

    @Override
    public final void onRangeSelected(GalveraRangeSlider slider) {}

    @Override
    public final void onPlaybackSeek() {}

    @Override
    public final void onSliderTouchDown() {
        // Playback is paused for the drag, and the prior state is remembered so the release (onLeftHandleChanged) resumes
        // only if the video was playing.
        if (playerView.isPlaying()) {
            wasPlaying = true;
            playerView.pausePlayback();
        } else {
            wasPlaying = false;
        }

        scrubbing = true;
    }

    @Override
    public final void onLeftHandleChanged(GalveraRangeSlider slider) {
        if (!seekAccepted) {
            // Forcing skips only the pending-seek check; the 220 ms gap still applies, so this
            // seek can also be refused.
            seekToFraction(slider.getValue(), true);
        }

        if (wasPlaying) {
            playerView.startPlayback();
        }

        scrubbing = false;
    }

    @Override
    public final void onRightHandleChanged(GalveraRangeSlider slider) {
        // The result is kept so that release forces a final seek when this one was refused.
        seekAccepted = seekToFraction(slider.getValue(), false);
    }
}
