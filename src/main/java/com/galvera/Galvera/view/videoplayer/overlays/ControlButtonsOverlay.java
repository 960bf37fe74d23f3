/*
 * Builds the player's play/pause control from an inflated layout and drives playback with it.
 * Clicks call the attached player's pause or start, logging an analytics event first when the
 * player is a VideoPlayerView, and player state changes choose which button shows.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

/**
 * Central play/pause control. It is hidden in the ERROR, IDLE, BUFFERING, INIT and COMPLETED
 * states, and it switches between the play and pause buttons.
 */
public final class ControlButtonsOverlay extends ViewLifecycleAdapter
  implements View.OnClickListener
{
  private View controlsView;
  private View playButton;
  private View pauseButton;
  private View replayButton;

  public ControlButtonsOverlay(Context context)
  {
    super(context);
    removeVisibleState(PlayerState.ERROR);
    removeVisibleState(PlayerState.IDLE);
    removeVisibleState(PlayerState.BUFFERING);
    removeVisibleState(PlayerState.INIT);
    removeVisibleState(PlayerState.COMPLETED);
    controlsView = inflate(R.layout.galvera_video_control_buttons);
    playButton = controlsView.findViewById(R.id.galveraControlPlayButton);
    pauseButton = controlsView.findViewById(R.id.galveraControlPauseButton);
    replayButton = controlsView.findViewById(R.id.galveraControlReplayButton);
    // The replay button stays hidden and gets no click listener, so only play and pause respond.
    replayButton.setVisibility(View.GONE);
    playButton.setOnClickListener(this);
    pauseButton.setOnClickListener(this);
    // Wrapped size with CENTER_IN_PARENT centers the control inside a RelativeLayout parent.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    controlsView.setLayoutParams(params);
  }

  /**
   * Buttons are matched by identity against the two fields, and clicks from any other view are
   * ignored.
   */
  public final void onClick(View view)
  {
    if (view == pauseButton)
    {
      if ((playerView instanceof VideoPlayerView))
        EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "pauseButtonPressed", null);
      playerView.pausePlayback();
      return;
    }
    if (view == playButton)
    {
      if ((playerView instanceof VideoPlayerView))
        EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playButtonPressed", null);
      playerView.startPlayback();
    }
  }

  @Override
  public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
  {
    // PAUSED, PREPARED and STOPPED show play, and STARTED shows pause. Every other state keeps the
    // last choice, which the inherited visible-state handling can then hide.
    switch (state)
    {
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
    default:
      break;
    }
    // The buttons are switched before the superclass handles the state, so the control already has
    // the right button when it handles the state change.
    super.onStateChanged(player, state);
  }

  @Override
  public final String getComponentTag()
  {
    return "playpausebutton";
  }

  @Override
  public final View getView()
  {
    return controlsView;
  }
}
