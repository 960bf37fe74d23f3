/*
 * Puts a slider and elapsed and remaining time labels along the bottom of the player and keeps
 * them in step with playback, while slider drags turn into throttled seeks. Position callbacks
 * move the slider unless the user is dragging and post a label update at most every 500 ms, and
 * buffer callbacks set the slider's stream progress. During a drag, each right-handle change tries
 * a seek, and the left-handle change ends the drag, forcing one last seek if the previous attempt
 * was refused. The seeking flag is set by each seek and cleared in onRendered, which keeps a new
 * unforced seek from going out before the last one has rendered.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.RangeSliderListener;
import com.galvera.Galvera.view.videoplayer.PlayerState;

/**
 * {@link TimelineView} is one of the available {@link ControlView}
 * implementations. This view hosts the bottom-most bar in the video
 * player view.
 */
public final class TimelineView extends PlayerComponent implements RangeSliderListener
{
    private View                    root;

    private GalveraRangeSlider    slider;

    TextView                        elapsedView;
    TextView                        leftView;

    /**
     * Earliest time, in ms since the epoch, at which the labels may be refreshed again.
     */
    private long                    lastUiUpdate;
    private int                     uiUpdateIntervalMs  = 500;
    /**
     * Minimum gap between two seeks, in ms; it applies to forced seeks as well.
     */
    private int                     seekThrottleMs      = 220;
    private long                    lastSeekTime        = 0L;
    private boolean                 seeking;
    private boolean                 dragging;
    /**
     * Whether the last right-handle seek went out; onLeftHandleChanged reads it.
     */
    private boolean                 seekAccepted;

    public TimelineView(Context context)
    {
        super(context);

        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);

        root = inflate(R.layout.galvera_video_timeline);

        slider = (GalveraRangeSlider) root.findViewById(R.id.videoRangeSlider);
        slider.setListener(this);

        elapsedView = (TextView) root.findViewById(R.id.videoTimeElapsedTextView);
        leftView = (TextView) root.findViewById(R.id.videoTimeLeftTextView);

        seeking = false;
        dragging = false;
    }

    @Override
    public String getComponentTag()
    {
        return "timeline";
    }

    @Override
    public View getView()
    {
        return root;
    }

    @Override
    public void onAttached(GalveraGenericVideoPlayerView player)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        root.setLayoutParams(params);
    }

    @Override
    public void onRendered(GalveraGenericVideoPlayerView player)
    {
        super.onRendered(player);
        seeking = false;
    }

    private boolean trySeek(float value, boolean force)
    {
        // Seeks when no seek is in flight, or when forced, and only if 220 ms have passed since
        // the last seek. The slider value is a fraction of the duration, so 0.5 of a 120000 ms
        // video seeks to 60000.
        if((!seeking || force) && System.currentTimeMillis() >= lastSeekTime + seekThrottleMs)
        {
            seeking = true;
            int duration = playerView.getDuration();
            int seekTo = (int) (value * duration);
            playerView.seekTo(seekTo);
            lastSeekTime = System.currentTimeMillis();

            return true;
        }
        else
        {
            new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).
                            append(" < ").append(lastSeekTime + seekThrottleMs).toString();

            return false;
        }
    }

    @Override
    public void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration)
    {
        // While the finger is down, the slider is left alone so playback updates do not pull it
        // out from under the user. Example: position 30000 of 120000 sets 0.25.
        if(!dragging)
        {
            slider.setValue(((float) position) / duration);
        }

        // The labels update through a posted TimeLabelsUpdater at most once per 500 ms, because
        // lastUiUpdate is pushed 500 ms ahead after each post.
        if(System.currentTimeMillis() >= lastUiUpdate)
        {
            root.post(new TimeLabelsUpdater(this, position, duration));
            lastUiUpdate = System.currentTimeMillis() + uiUpdateIntervalMs;
        }
    }

    @Override
    public void onPositionChanged(GalveraGenericVideoPlayerView player, int bufferPercent)
    {
        super.onPositionChanged(player, bufferPercent);

        // The buffer percentage becomes a fraction, e.g. 40 gives 0.4.
        slider.setStreamProgress(((float) bufferPercent) / 100.0f);
    }

    @Override
    public void onSliderTouchUp()
    {
        // Ignore
    }

    @Override
    public void onPlaybackSeek()
    {
        // Ignore
    }

    @Override
    public void onRangeReset()
    {
        // Ignore
    }

    @Override
    public void onRangeDragEnded(GalveraRangeSlider slider)
    {
        // Ignore
    }

    @Override
    public void onRangeDragStarted(GalveraRangeSlider slider)
    {
        // Ignore
    }

    @Override
    public void onSliderTouchDown()
    {
        // Marks the drag so onSizeChanged stops moving the slider; onLeftHandleChanged clears the
        // mark.
        dragging = true;
    }

    @Override
    public void onRightHandleChanged(GalveraRangeSlider slider)
    {
        seekAccepted = trySeek(slider.getValue(), false);
    }

    @Override
    public void onLeftHandleChanged(GalveraRangeSlider slider)
    {
        // A forced seek skips the in-flight check but not the 220 ms throttle, so it too can be
        // refused.
        if(!seekAccepted)
            trySeek(slider.getValue(), true);

        dragging = false;
    }

    @Override
    public void onRangeSelected(GalveraRangeSlider slider)
    {
        // Ignore
    }
}
