/*
 * Drives a seek slider and the elapsed and remaining time labels from the player's progress
 * callbacks, and turns slider input into throttled seeks. onSizeChanged moves the slider unless a
 * drag is in progress and refreshes the labels at most every updateInterval ms. onPositionChanged
 * shows the stream progress. A touch down pauses playback and records whether it was playing.
 * onRightHandleChanged tries a non-forced seek. onLeftHandleChanged forces a seek only if the
 * latest right-handle seek was refused, resumes playback if needed and ends the drag. onRendered
 * clears seeking, so the next non-forced seek may go through.
 */
package com.galvera.Galvera.view.videoplayer.editor;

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

public final class TimelineOverlay extends ViewLifecycleAdapter implements RangeSliderListener {
    private View view;
    private GalveraRangeSlider slider;
    TextView elapsedText;
    TextView leftText;
    /**
     * True when the latest onRightHandleChanged seek was actually sent.
     */
    private boolean seekPending;
    /**
     * Absolute time in ms before which the labels are not refreshed.
     */
    private long lastUpdate;
    private int updateInterval = 500;
    private int seekDebounce = 220;
    /**
     * Time of the last seek sent, used with seekDebounce to space seeks apart.
     */
    private long lastSeekTime = 0;
    /**
     * Set when a seek is sent, cleared by onRendered; while set, only forced seeks pass.
     */
    private boolean seeking;
    /**
     * True from slider touch down until onLeftHandleChanged; while true, playback progress does
     * not move the slider.
     */
    private boolean dragging;
    private boolean wasPlaying = false;
    public TimelineOverlay(Context context) {
        super(context);
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);

        view = this.inflate(R.layout.galvera_video_timeline);
        slider = (GalveraRangeSlider) view.findViewById(R.id.videoRangeSlider);
        slider.setListener(this);
        elapsedText = (TextView) view.findViewById(R.id.videoTimeElapsedTextView);
        leftText = (TextView) view.findViewById(R.id.videoTimeLeftTextView);

        seeking = false;
        dragging = false;
    }

    @Override
    public final String getComponentTag() {
        return "timeline";
    }

    @Override
    public final View getView() {
        return view;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
    }

    @Override
    public final void onRendered(GalveraGenericVideoPlayerView player) {
        super.onRendered(player);
        seeking = false;
    }

    // Seeks are throttled: at most one per seekDebounce ms, and only one pending unless forced
    private boolean seekToFraction(float value, boolean force) {
        boolean result = false;
        // Force bypasses only the seeking flag, never the time gap. Example: lastSeekTime 10000
        // and now 10150 is below 10220, so the seek is refused even when forced.
        if ((!seeking || force) && System.currentTimeMillis() >= lastSeekTime + seekDebounce) {
            seeking = true;
            // The slider value is a fraction of the duration. Example: 0.25 of 120000 ms seeks to
            // 30000 ms.
            playerView.seekTo((int)(value * playerView.getDuration()));
            lastSeekTime = System.currentTimeMillis();
            result = true;
        } else {
            // A refused seek returns false and leaves seeking and lastSeekTime as they were.
            new StringBuilder("Will not seek: ")
                    .append(System.currentTimeMillis())
                    .append(" < ")
                    .append(lastSeekTime + seekDebounce);
        }
        return result;
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, final int position, final int duration) {
        if (!dragging) {
            // Example: position 30000 of duration 120000 puts the slider at 0.25.
            slider.setValue((float)position / (float)duration);
        }
        if (System.currentTimeMillis() >= lastUpdate) {
            // The labels are updated in a task posted to the view rather than directly in the
            // callback.
            view.post(new Runnable() {
                public void run() {
                    if (elapsedText != null) {
                        // Example: position 125400 ms gives 125 s and shows 02:05; with duration
                        // 180000, 54600 ms remain and show -00:54. Minutes are not capped, so 100
                        // minutes or more shows three digits.
                        int timeInSeconds = position / 1000;
                        int elapsedMinutes = timeInSeconds / 60;
                        int elapsedSeconds = timeInSeconds % 60;
                        String elapsedTimeText = String.format("%02d:%02d", elapsedMinutes, elapsedSeconds);
                        elapsedText.setText(elapsedTimeText);
                    }
                    if (leftText != null) {
                        int timeInSeconds = (duration - position) / 1000;
                        int elapsedMinutes = timeInSeconds / 60;
                        int elapsedSeconds = timeInSeconds % 60;
                        String elapsedTimeText = String.format("-%02d:%02d", elapsedMinutes, elapsedSeconds);
                        leftText.setText(elapsedTimeText);
                    }
                }

            });
            // The next refresh is allowed only after 500 ms, however often progress is reported.
            lastUpdate = System.currentTimeMillis() + updateInterval;
        }
    }

    @Override
    public final void onPositionChanged(GalveraGenericVideoPlayerView player, int percent) {
        super.onPositionChanged(player, percent);
        // Percent is turned into a 0..1 fraction. Example: 40 becomes 0.4.
        slider.setStreamProgress((float)percent / 100.0f);
    }

    /**
     * The empty methods below are RangeSliderListener callbacks that this overlay does not use.
     */
    @Override
    public final void onRangeReset() {
    }

    @Override
    public final void onSliderTouchUp() {
    }

    @Override
    public final void onPlaybackSeek() {

    }

    @Override
    public final void onRangeDragEnded(GalveraRangeSlider slider) {

    }

    @Override
    public final void onRangeSelected(GalveraRangeSlider slider) {
    }

    @Override
    public final void onLeftHandleChanged(GalveraRangeSlider slider) {
        // A seek already sent by onRightHandleChanged is not repeated; otherwise the current value
        // is seeked to with force.
        if (!seekPending) {
            seekToFraction(slider.getValue(), true);
        }
        if (wasPlaying) {
            // Playback resumes only if it was running at touch down.
            playerView.startPlayback();
        }
        dragging = false;
    }

    @Override
    public final void onRightHandleChanged(GalveraRangeSlider slider) {
        // A refused seek leaves seekPending false, so the next onLeftHandleChanged forces a seek.
        seekPending = seekToFraction(slider.getValue(), false);
    }

    @Override
    public final void onRangeDragStarted(GalveraRangeSlider slider) {
    }

    @Override
    public final void onSliderTouchDown() {
        // Playback is paused while the slider is touched; wasPlaying decides whether
        // onLeftHandleChanged resumes it.
        if (playerView.isPlaying()) {
            wasPlaying = true;
            playerView.pausePlayback();
        } else {
            wasPlaying = false;
        }
        dragging = true;
    }
}
