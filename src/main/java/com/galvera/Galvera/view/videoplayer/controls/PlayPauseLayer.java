/*
 * Builds a centred group of play and pause buttons that drives the host player and follows its
 * state. A click runs the host's pausePlayback or startPlayback, reporting the event first when
 * the host is a VideoPlayerView. Each state change swaps which of the two buttons is shown. The
 * base class decides when the whole layer is visible, and the constructor narrows the states in
 * which it shows.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

/**
 * Centred play and pause buttons. They notify a VideoPlayerView host before changing playback.
 */
public final class PlayPauseLayer extends ViewLifecycleAdapter
    implements View.OnClickListener
{
    /**
     * The two buttons are matched by identity in onClick to route each click.
     */
    private View pauseButton;
    private View playButton;
    private View replayButton;
    private View root;

    public PlayPauseLayer(Context context)
    {
        super(context);
        // Hidden during error, idle, buffering, init and completed.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.BUFFERING);
        removeVisibleState(PlayerState.INIT);
        removeVisibleState(PlayerState.COMPLETED);
        // The layout must supply all three ids. A missing one makes findViewById return null, and
        // the next setVisibility or setOnClickListener call throws.
        this.root = inflate(R.layout.galvera_video_control_buttons);
        this.playButton = this.root.findViewById(R.id.galveraControlPlayButton);
        this.pauseButton = this.root.findViewById(R.id.galveraControlPauseButton);
        this.replayButton = this.root.findViewById(R.id.galveraControlReplayButton);
        // Replay is GONE and gets no click listener here.
        this.replayButton.setVisibility(View.GONE);
        this.playButton.setOnClickListener(this);
        this.pauseButton.setOnClickListener(this);
        // Keeps the group at its own size, centred in the host.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.root.setLayoutParams(layoutParams);
    }

    public final void onClick(View view)
    {
        // Any other clicked view, such as the replay button, falls through both checks and does
        // nothing.
        if (view == this.pauseButton)
        {
            // Only a VideoPlayerView host receives the event. Playback changes either way.
            if ((this.playerView instanceof VideoPlayerView))
                EventAnalytics.trackPlayerEvent((VideoPlayerView)this.playerView, "pauseButtonPressed", null);
            this.playerView.pausePlayback();
            // Returns so a pause click never reaches the play branch.
            return;
        }
        if (view == this.playButton)
        {
            if ((this.playerView instanceof VideoPlayerView))
                EventAnalytics.trackPlayerEvent((VideoPlayerView)this.playerView, "playButtonPressed", null);
            this.playerView.startPlayback();
        }
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView view, PlayerState state)
    {
        // Paused, prepared and stopped show play, and started shows pause. Other states leave both
        // buttons as they are.
        switch (state)
        {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                this.pauseButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.VISIBLE);
                break;
            case STARTED:
                this.pauseButton.setVisibility(View.VISIBLE);
                this.playButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The base handler runs for every state, including those the switch leaves alone.
        super.onStateChanged(view, state);
    }

    @Override
    public final String getComponentTag()
    {
        // The host looks components up by this tag through getComponent.
        return "playpausebutton";
    }

    @Override
    public final View getView()
    {
        // Returns the single root inflated in the constructor.
        return this.root;
    }
}
