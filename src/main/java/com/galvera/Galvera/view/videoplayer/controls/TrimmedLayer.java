/*
 * Shows a progress bar with elapsed and remaining time labels for the face camera editor, under
 * the tag that ScreenLayer looks up and hands to its countdown. Player events drive it:
 * onSizeChanged moves the thumb and posts label updates, onPositionChanged sets the stream
 * progress, and onRendered clears the pending-seek flag that onRightHandleChanged sets. Seeks
 * share one gate built from seeking and lastSeekTime, so a new seek needs the previous one
 * rendered and 220 ms passed.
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
public final class TrimmedLayer extends ViewLifecycleAdapter implements RangeSliderListener {
    private View timelineView;
    private GalveraRangeSlider rangeSlider;
    TextView elapsedText;
    TextView leftText;
    /**
     * Earliest time in milliseconds at which the labels may refresh again; it starts at 0, so the
     * first update always posts.
     */
    private long lastUpdateTime;
    private int updateIntervalMs = 500;
    private int seekIntervalMs = 220;
    /**
     * Starts at 0, so the first seek always passes the time gate.
     */
    private long lastSeekTime = 0;
    /**
     * Set when a seek is issued and cleared only in onRendered; while it is set, further seeks are
     * dropped.
     */
    private boolean seeking;
    /**
     * Every assignment in this class sets it to false, so onSizeChanged always moves the thumb.
     */
    private boolean scrubbing;
    private boolean seekAccepted;

    public TrimmedLayer(Context context) {
        super(context);

        // These three states are removed from the layer's visible states; RECORDING is removed
        // here but not in SeekBarLayer.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.RECORDING);

        timelineView = inflate(R.layout.galvera_facecam_timeline);

        rangeSlider = (GalveraRangeSlider) timelineView.findViewById(R.id.videoRangeSlider);
        // Touch is off and no listener is set on this slider here, so the bar only follows
        // playback progress.
        rangeSlider.setTouchEnabled(false);

        elapsedText = (TextView) timelineView.findViewById(R.id.videoTimeElapsedTextView);
        leftText = (TextView) timelineView.findViewById(R.id.videoTimeLeftTextView);

        seeking = false;
        scrubbing = false;
    }

    @Override
    public final String getComponentTag() {
        return "facecamtimeline";
    }

    @Override
    public final View getView() {
        return timelineView;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        timelineView.setLayoutParams(lp);
    }

    @Override
    public final void onRendered(GalveraGenericVideoPlayerView player) {
        super.onRendered(player);

        // Marks the last seek as done, so onRightHandleChanged may seek again.
        seeking = false;
    }

    /**
     * Because the division is done in float, a max of 0 does not throw; it yields NaN or infinity.
     */
    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int val, int max) {
        if (!scrubbing) {
            // The value is a fraction of the total; 30000 of 120000 ms sets 0.25.
            rangeSlider.setValue((float) val / (float) max);
        }

        final TrimmedLayer control = this;

        // Time labels refresh at most every 500 ms, posted to the view's thread.
        if (System.currentTimeMillis() >= control.lastUpdateTime) {
            control.timelineView.post(new FacecamTimeUpdater(control, val, max));

            // For example, an update at 10000 ms blocks further label updates until 10500 ms.
            control.lastUpdateTime = System.currentTimeMillis() + control.updateIntervalMs;
        }
    }

    @Override
    public final void onPositionChanged(GalveraGenericVideoPlayerView player, int progress) {
        super.onPositionChanged(player, progress);

        // progress is a percentage; 50 becomes 0.5.
        rangeSlider.setStreamProgress((float) progress / 100f);
    }

    @Override
    public final void onSliderTouchDown() {
        scrubbing = false;
    }

    @Override
    public final void onLeftHandleChanged(GalveraRangeSlider slider) {
        if (!this.seekAccepted) {}

        scrubbing = false;
    }

    @Override
    public final void onRightHandleChanged(GalveraRangeSlider slider) {
        float value = slider.getValue();
        final TrimmedLayer control = this;
        boolean seekSuccess;

        // Same gate as SeekBarLayer: no pending seek and at least 220 ms since the last one, with
        // no forced path.
        if (!seeking && System.currentTimeMillis() >= (lastSeekTime + seekIntervalMs)) {
            control.seeking = true;
            // Fraction times duration in milliseconds; 0.5 of 60000 ms seeks to 30000 ms.
            control.playerView.seekTo((int) (value * control.playerView.getDuration()));
            // The time is taken after seekTo returns, so the 220 ms gap counts from that point.
            control.lastSeekTime = System.currentTimeMillis();
            seekSuccess = true;
        } else {
            new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).append(" < ").append((control.lastSeekTime + control.seekIntervalMs)).toString();
            seekSuccess = false;
        }

        this.seekAccepted = seekSuccess;
    }

    @Override
    public final void onSliderTouchUp() {}

    @Override
    public final void onRangeDragStarted(GalveraRangeSlider slider) {}

    @Override
    public final void onRangeDragEnded(GalveraRangeSlider slider) {}

    @Override
    public final void onPlaybackSeek() {}

    @Override
    public final void onRangeReset() {}

    @Override
    public final void onRangeSelected(GalveraRangeSlider slider) {}
}
