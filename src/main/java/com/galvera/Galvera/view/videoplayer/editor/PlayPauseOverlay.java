/*
 * Shows play and pause buttons centered over the video and swaps them as the player's state
 * changes. A click sends an analytics event when the player is a VideoPlayerView, then starts or
 * pauses playback. The state change that follows decides which button is visible. The overlay is
 * left out of the error, idle, buffering, init and completed states, and the replay button is
 * hidden and gets no click listener.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

public final class PlayPauseOverlay extends ViewLifecycleAdapter implements View.OnClickListener {

    private View view;
    private View pauseButton;
    private View playButton;
    private View replayButton;

    public PlayPauseOverlay(Context context) {
        super(context);
        // Each removed state takes the overlay out of view while the player is in it.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.BUFFERING);
        removeVisibleState(PlayerState.INIT);
        removeVisibleState(PlayerState.COMPLETED);

        view = inflate(R.layout.galvera_video_control_buttons);

        playButton = view.findViewById(R.id.galveraControlPlayButton);
        pauseButton = view.findViewById(R.id.galveraControlPauseButton);
        replayButton = view.findViewById(R.id.galveraControlReplayButton);

        // The replay button stays hidden, and without a listener it would do nothing if shown.
        replayButton.setVisibility(View.GONE);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
    }

    @Override
    public final void onClick(View source) {
        // Clicks from any view other than the two buttons are ignored.
        if (source == pauseButton) {
            if (playerView instanceof VideoPlayerView) {
                EventAnalytics.trackPlayerEvent((VideoPlayerView) playerView, "pauseButtonPressed", null);
            }
            // The button shown does not change here; it changes when the player reports its new
            // state.
            playerView.pausePlayback();
        } else if (source == playButton) {

            if (playerView instanceof VideoPlayerView) {
                EventAnalytics.trackPlayerEvent((VideoPlayerView) playerView, "playButtonPressed", null);
            }
            playerView.startPlayback();
        }
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        // Other states leave both buttons as they were.
        switch (state) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                break;
            case STARTED:
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                break;
        }
        // The superclass runs after the buttons are set, so it works with buttons that already
        // match the new state.
        super.onStateChanged(player, state);
    }

    @Override
    public final String getComponentTag() {
        return "playpausebutton";
    }

    @Override
    public final View getView() {
        return view;
    }
}
