/*
 * Lets the user pick a range of a session video with a two-handle slider and trim to it. Player
 * progress moves the slider's playhead value and posts a ProgressRunnable at most every 500 ms.
 * Handle drags pause playback and seek the player, with seeks spaced at least 220 ms apart. When
 * the player is prepared, the video's length decides whether the handles and trim button show and
 * how small the selection may get. The trim button, enabled by updateTrimButton, hands off to
 * TrimButtonListener and TrimListener, and undoTrim returns to the untrimmed state; the player is
 * cast to SessionPlayerView throughout, so it must be one.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.view.videoplayer.ControlView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerListener2;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

public final class TrimmerControl extends ControlView implements PlayerListener2
{
    /**
     * Package-private so the button listeners and TrimListener in this package can reach these
     * views.
     */
    GalveraRangeSlider rangeSlider;
    TextView timeElapsedView;
    TextView timeLeftView;
    ImageButton trimButton;
    ImageButton undoTrimButton;
    private View trimmerView;
    private int progressIntervalMs;
    /**
     * Earliest System.currentTimeMillis at which onProgress may post the next ProgressRunnable; it
     * starts at 0, so the first call always posts.
     */
    private long lastProgressUpdate;
    /**
     * Throttle window: seekToFraction refuses any seek within this many milliseconds of the
     * previous accepted one, forced or not.
     */
    private int seekDelayMs;
    private long lastSeekTime;
    /**
     * Set by each accepted seek and cleared only in the constructor and onReset, so after one seek
     * only forced seeks pass the in-progress check until the player resets.
     */
    private boolean seeking;
    /**
     * True while a handle is dragged, which keeps onProgress from moving the slider's value under
     * the user's finger.
     */
    private boolean sliderDragging;
    /**
     * Results of the last unforced seek, read when a drag ends to decide on a forced retry;
     * minSeekAccepted is set in onMinDragged and maxSeekAccepted in onMinSliderChanged.
     */
    private boolean maxSeekAccepted;
    private boolean minSeekAccepted;

    
    public TrimmerControl(Context context)
    {
        super(context);
        progressIntervalMs = 500;
        seekDelayMs = 220;
        lastSeekTime = 0;
        // Hidden while the player is idle or in error.
        hideInState(PlayerState.ERROR);
        hideInState(PlayerState.IDLE);
        trimmerView = inflateLayout(R.layout.galvera_editor_trimmer);
        rangeSlider = (GalveraRangeSlider)trimmerView.findViewById(R.id.editorRangeSlider);
        rangeSlider.setAllowMinMaxExceedValue(true);
        rangeSlider.setListener(this);
        timeElapsedView = (TextView)trimmerView.findViewById(R.id.editorTimeElapsedTextView);
        timeLeftView = (TextView)trimmerView.findViewById(R.id.editorTimeLeftTextView);
        trimButton = (ImageButton)trimmerView.findViewById(R.id.editorTrimButton);
        trimButton.setOnClickListener(new TrimButtonListener(this));
        // Starts disabled and dimmed to 30% alpha; updateTrimButton enables it once a handle
        // moves.
        trimButton.setEnabled(false);
        trimButton.setAlpha(0.3F);
        undoTrimButton = (ImageButton)trimmerView.findViewById(R.id.editorUndoTrimButton);
        undoTrimButton.setOnClickListener(new UndoTrimButtonListener(this));
        seeking = false;
        sliderDragging = false;
    }
    
    @Override
    public final String getName()
    {
        return "trimmer";
    }
    
    @Override
    public final View getView()
    {
        return trimmerView;
    }
    
    @Override
    public final void layoutAtBottom(GalveraGenericVideoPlayerView videoPlayerView)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        // 12 is RelativeLayout.ALIGN_PARENT_BOTTOM, so the trimmer sits full width at the parent's
        // bottom, as tall as its content.
        layoutParams.addRule(12);
        trimmerView.setLayoutParams(layoutParams);
    }
    
    @Override
    public final void onReset(GalveraGenericVideoPlayerView videoPlayerView)
    {
        super.onReset(videoPlayerView);
        // Clearing seeking lets the next unforced seek through again, subject only to the time
        // throttle.
        seeking = false;
    }
    
    // Seeks are throttled; a forced seek only skips the check for a seek already in progress
    private boolean seekToFraction(float fraction, boolean force)
    {
        // Example: with the last seek at 1000 ms, a call at 1150 ms gives 1150 < 1220 and is
        // refused even when forced.
        if (((seeking) && (!force)) || (System.currentTimeMillis() < lastSeekTime + seekDelayMs))
        {
            new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).append(" < ").append(lastSeekTime + seekDelayMs).toString();
            return false;
        }
        seeking = true;
        // seekTo takes milliseconds: fraction 0.25 of a 40000 ms video seeks to 10000.
        playerView.seekTo((int)(fraction * playerView.getDuration()));
        lastSeekTime = System.currentTimeMillis();
        return true;
    }
    
    public final void undoTrim()
    {
        // 0 is VISIBLE and 8 is GONE: the trim button returns visible but dimmed and disabled, and
        // the undo button goes away.
        trimButton.setVisibility(0);
        trimButton.setAlpha(0.3F);
        trimButton.setEnabled(false);
        undoTrimButton.setVisibility(8);
        // The current path is captured before init() runs, then stored as the session's
        // SCREEN_TRIMMED video; a null path leaves the session untouched.
        String currentVideoPath = ((SessionPlayerView)playerView).getCurrentVideoPath();
        ((SessionPlayerView)playerView).init();
        if (currentVideoPath != null)
        {
            ((SessionPlayerView)playerView).getSession().setVideoPath(EncoderOptions.SCREEN_TRIMMED, currentVideoPath);
        }
    }
    
    @Override
    public final void onProgress(GalveraGenericVideoPlayerView videoPlayerView, int progressMs, int durationMs)
    {
        if (!sliderDragging)
        {
            // Playhead as a fraction of the video, e.g. 15000 of 60000 ms gives 0.25; reaching the
            // right handle's value posts PlaybackEndRunnable to run on the view's UI thread.
            float f = (float) progressMs / durationMs;
            rangeSlider.setValue(f);
            if (f >= rangeSlider.getMaxValue())
            {
                SessionPlayerView sessionPlayerView = (SessionPlayerView)videoPlayerView;
                trimmerView.post(new PlaybackEndRunnable(this, sessionPlayerView));
            }
        }
        // With a 500 ms interval, a call at 2000 ms posts and sets the next allowed time to 2500,
        // so calls between 2000 and 2499 ms are skipped.
        if (System.currentTimeMillis() >= lastProgressUpdate)
        {
            trimmerView.post(new ProgressRunnable(this, progressMs, durationMs));
            lastProgressUpdate = (System.currentTimeMillis() + progressIntervalMs);
        }
    }
    
    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView videoPlayerView, PlayerState state)
    {
        super.onStateChanged(videoPlayerView, state);
        // Only PREPARED reconfigures the slider, because that is where the duration is read.
        if (state == PlayerState.PREPARED)
        {
            float durationSeconds = videoPlayerView.getDuration() / 1000.0F;
            int longEnough;
            // Videos under 10 s (9500 ms gives 9.5) never show the handles or the trim button, and
            // an already trimmed video hides them too.
            if (durationSeconds >= 10.0F)
            {
                longEnough = 1;
            }
            else
            {
                longEnough = 0;
            }

            boolean trimmed = ((SessionPlayerView)videoPlayerView).isTrimmedPlaying();
            boolean showTrimControls = (longEnough != 0) && (!trimmed);
            rangeSlider.setShowMinMaxButtons(showTrimControls);
            trimButton.setVisibility(showTrimControls ? View.VISIBLE : View.GONE);
            trimButton.setAlpha(0.3F);
            // The selection must cover at least about four seconds of the video
            float minSelection = 0.025F;
            // For 60 s, 4.01/60 ≈ 0.067 exceeds 0.025 and is used; for 200 s the ratio is about
            // 0.020, so the 0.025 floor stays; under 4.01 s the selection must be the whole video.
            float minSelectionForDuration = 4.01F / durationSeconds;
            if (durationSeconds < 4.01F)
            {
                minSelection = 1.0F;
            }
            else if (minSelectionForDuration > 0.025F)
            {
                minSelection = Math.min(minSelectionForDuration, 1.0F);
            }
            rangeSlider.setMinSelection(minSelection);
        }
    }
    
    public final void onDragStarted()
    {
        sliderDragging = true;
    }
    
    public final void onMinDragEnded(GalveraRangeSlider slider)
    {
        // If the last unforced seek during the drag was refused, a forced seek tries to land on
        // the final position, though it can still fail inside the 220 ms window.
        if(!minSeekAccepted){
        	seekToFraction(slider.getValue(), true);
        }
        sliderDragging = false;
    }
    
    public final void onMinDragged(GalveraRangeSlider slider)
    {
        // Seeks while dragging are throttled, and the result decides whether the drag end must
        // retry.
        minSeekAccepted = seekToFraction(slider.getValue(), false);
    }
    
    public final void onMinDragStarted()
    {
        // Playback is paused so progress callbacks do not move the playhead during the drag.
        if (playerView.isPlaying())
        {
            playerView.pause();
        }
        sliderDragging = true;
    }
    
    public final void onMaxDragEnded(GalveraRangeSlider slider)
    {
        if (!maxSeekAccepted)
        {
            seekToFraction(slider.getValue(), true);
        }
        sliderDragging = false;
    }
    
    public final void onMinSliderChanged(GalveraRangeSlider slider)
    {
        // Moves the playhead value to the new left handle, seeks there, then re-evaluates the trim
        // button.
        slider.setValue(slider.getMinValue());
        maxSeekAccepted = seekToFraction(slider.getValue(), false);
        updateTrimButton();
    }
    
    public final void onMaxDragStarted()
    {
        if (playerView.isPlaying())
        {
            playerView.pause();
        }
        sliderDragging = true;
    }
    
    public final void onDragStopped()
    {
        ((SessionPlayerView)playerView).stopProgressTimer();
        sliderDragging = false;
    }
    
    public final void onMaxSliderChanged(GalveraRangeSlider slider)
    {
        // Moves the playhead value to the new right handle and seeks there; the seek result is not
        // kept.
        slider.setValue(slider.getMaxValue());
        seekToFraction(slider.getValue(), false);
        updateTrimButton();
    }
    
    // Trimming is only possible when the selection differs from the whole video
    private void updateTrimButton()
    {
        int selectionChanged;
        // selectionChanged is 0 only when the handles span 0 to 1 and the minimum selection is 1,
        // that is, a video under 4.01 s at full range; for longer videos minSelection is below 1,
        // so any handle change enables the button.
        if ((rangeSlider.getMaxValue() == 1) && (rangeSlider.getMinValue() == 0) && (rangeSlider.getMinSelection() == 1))
        {
            selectionChanged = 0;
        }
        else
        {
            selectionChanged = 1;
        }

        // Enabled state and alpha change together and only on a transition, so calls that keep the
        // current state do nothing.
        if ((trimButton.isEnabled()) && (selectionChanged == 0))
        {
            trimButton.setEnabled(false);
            trimButton.setAlpha(0.3F);
            return;
        }
        if ((!trimButton.isEnabled()) && (selectionChanged == 1))
        {
            trimButton.setEnabled(true);
            trimButton.setAlpha(1.0F);
        }
    }
}
