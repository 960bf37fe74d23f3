/*
 * Centers a play button and a pause button over the video player and keeps only the one that fits
 * the current player state visible. Clicks start or pause playback through the player view, first
 * sending an analytics event when the player is a PlaybackVideoPlayerView. onStateChanged swaps
 * the buttons before passing the state on to the superclass.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlaybackVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;

/**
 * {@link PlayPauseButtonView} is one of the available {@link ControlView}
 * implementations. This view hosts two play and pause buttons
 * in the center of the video player view.
 */
public final class PlayPauseButtonView extends PlayerComponent implements OnClickListener
{

    private View root;
    private View pauseButton;
    private View playButton;
    private View replayButton;

    public PlayPauseButtonView(Context context)
    {
        super(context);

        // Error, idle, buffering, init and completed are dropped from the inherited visible
        // states.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.BUFFERING);
        removeVisibleState(PlayerState.INIT);
        removeVisibleState(PlayerState.COMPLETED);

        root = inflate(R.layout.galvera_video_control_buttons);
        playButton = root.findViewById(R.id.galveraControlPlayButton);
        pauseButton = root.findViewById(R.id.galveraControlPauseButton);
        replayButton = root.findViewById(R.id.galveraControlReplayButton);

        // The replay button is hidden and gets no click listener, so this class never acts on it.
        replayButton.setVisibility(View.GONE);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        // WRAP_CONTENT with CENTER_IN_PARENT puts the buttons in the middle of the player whatever
        // its size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        root.setLayoutParams(params);
    }

    @Override
    public void onClick(View view)
    {
        // Views are matched by identity, and a click from any other view does nothing.
        if(view == pauseButton)
        {
            if(playerView instanceof PlaybackVideoPlayerView)
            {
                EventAnalytics.trackPlayerEvent((PlaybackVideoPlayerView) playerView, ((PlaybackVideoPlayerView) playerView).getVideo(), "pauseButtonPressed", null, "event/video");
            }

            playerView.pausePlayback();
        }
        else if(view == playButton)
        {
            if(playerView instanceof PlaybackVideoPlayerView)
            {
                EventAnalytics.trackPlayerEvent((PlaybackVideoPlayerView) playerView, ((PlaybackVideoPlayerView) playerView).getVideo(), "playButtonPressed", null, "event/video");
            }

            playerView.startPlayback();
        }
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
    {
        // STARTED shows pause, while PREPARED, PAUSED and STOPPED show play; every other state
        // leaves the buttons as they were.
        switch (state)
        {
            case STARTED:
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                break;

            case PREPARED:
            case PAUSED:
            case STOPPED:
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                break;
        }

        super.onStateChanged(player, state);
    }

    @Override
    public String getComponentTag()
    {
        return "playpausebutton";
    }

    @Override
    public View getView()
    {
        return root;
    }
}
