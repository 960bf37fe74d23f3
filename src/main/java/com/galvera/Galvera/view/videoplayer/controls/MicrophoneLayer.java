/*
 * Shows one of three buttons (play, pause or replay) over the player, chosen from the player
 * state, and turns a click into start, pause or restart. While CameraPreviewView reports a
 * recording, the running states show no button at all. A click on any of the buttons acts on the
 * player state, not on which button was pressed. On completion, playback restarts from the trim
 * slider's start, or from 0 when the screen is trimmed.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

public final class MicrophoneLayer extends ViewLifecycleAdapter implements OnClickListener, SessionMarker
{
    private View controlsLayout;
    private View playButton;
    private View pauseButton;
    private View replayButton;

    public MicrophoneLayer(Context context)
    {
        super(context);
        
        // ERROR, IDLE and INIT are dropped from the states the adapter treats as visible.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.INIT);

        controlsLayout = inflate(R.layout.galvera_editor_playback_control);

        playButton = controlsLayout.findViewById(R.id.galveraControlPlayButton);
        pauseButton = controlsLayout.findViewById(R.id.galveraControlPauseButton);
        replayButton = controlsLayout.findViewById(R.id.galveraControlReplayButton);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);

        // Every button starts hidden until onStateChanged picks one.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);

        // These centred params are replaced in onPlayerAttached by params with no CENTER_IN_PARENT
        // rule.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        controlsLayout.setLayoutParams(rlp);
    }

    @Override
    public final String getComponentTag()
    {
        // CameraLayer fades this component in and out under this tag around a recording.
        return "editor-playback-buttons";
    }

    @Override
    public final View getView()
    {
        return controlsLayout;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView newPlayerView)
    {
        // Position the controls below the editor buttons.
        LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // If editorbuttons or its view is missing, the controls keep full-size params with no
        // positioning rule.
        PlayerComponent trimbuttonsComponent = newPlayerView.getComponent("editorbuttons");
        if (trimbuttonsComponent != null)
        {
            View trimbuttons = trimbuttonsComponent.getView();
            if (trimbuttons != null)
            {
                rlp.addRule(RelativeLayout.BELOW, trimbuttons.getId());
            }
        }

        controlsLayout.setLayoutParams(rlp);

        super.onPlayerAttached(newPlayerView);
    }

    /**
     * Show a suitable control according to the new state.
     */
    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
    {
        // States not listed here, such as ERROR, leave the button visibility unchanged.
        switch (state)
        {
        case PAUSED:
        case PREPARED:
        case STOPPED:
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
            break;
        case STARTED:
        case IDLE:
        case INIT:
            // During a recording no button is shown; otherwise STARTED, IDLE and INIT show pause.
            if (CameraPreviewView.isRecording() == true)
            {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                replayButton.setVisibility(View.GONE);
            }
            break;
        case COMPLETED:
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.VISIBLE);
            break;
        }

        super.onStateChanged(player, state);
    }

    @Override
    public final void onClick(View v)
    {
        // All three buttons share this handler. The action depends on the player state, and states
        // not listed are ignored.
        switch (playerView.getState())
        {
        case PREPARED:
        case PAUSED:
        case STOPPED:
            playerView.startPlayback();
            break;
        case STARTED:
            playerView.pausePlayback();
            break;
        case COMPLETED:
            // With no trimmer component, a click in COMPLETED does nothing.
            TrimmerControl trimmer = (TrimmerControl)playerView.getComponent("trimmer");
            if (trimmer != null)
            {
                GalveraRangeSlider trimSlider = trimmer.trimSlider;
                if (trimSlider != null && !((SessionPlayerView) playerView).isScreenTrimmed())
                {
                    // The slider's minimum is scaled by the duration: a minimum of 0.25 with a
                    // duration of 40000 seeks to 10000. A trimmed screen or a missing slider
                    // restarts at 0.
                    playerView.seekTo((int) (trimSlider.getMinValue() * playerView.getDuration()));
                }
                else
                {
                    playerView.seekTo(0);
                }

                //send starting of playing again
                if (!playerView.isPlaying())
                    playerView.startPlayback();
            }
        }
    }
}
