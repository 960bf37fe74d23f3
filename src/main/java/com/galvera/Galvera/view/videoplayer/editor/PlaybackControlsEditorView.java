/*
 * Shows a play, pause or replay button over the player depending on its state, and turns a click
 * on any of them into the action for that state. The constructor inflates the layout, sends all
 * three buttons to one click handler and hides them; onPlayerAttached then places the root below
 * the "editorbuttons" panel when that panel exists. onStateChanged decides which single button is
 * visible, while onClick reads the player's current state rather than which button was pressed.
 * Replay looks up the "trimmer" component and, when it has a range slider, casts the player to
 * CommentaryPlayerView to check commentary mode.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

/**
 * Central play, pause and replay buttons whose visibility follows the player state.
 */
public final class PlaybackControlsEditorView extends ViewLifecycleAdapter implements View.OnClickListener, PlayerMarker {
   private View pauseButton;
   private View playButton;
   private View replayButton;
   private View root;

   public PlaybackControlsEditorView(Context context) {
      super(context);
      // Hidden in the ERROR, IDLE and INIT states.
      this.removeVisibleState(PlayerState.ERROR);
      this.removeVisibleState(PlayerState.IDLE);
      this.removeVisibleState(PlayerState.INIT);
      this.root = this.inflate(R.layout.galvera_editor_playback_control);
      this.playButton = this.root.findViewById(R.id.galveraControlPlayButton);
      this.pauseButton = this.root.findViewById(R.id.galveraControlPauseButton);
      this.replayButton = this.root.findViewById(R.id.galveraControlReplayButton);
      this.playButton.setOnClickListener(this);
      this.pauseButton.setOnClickListener(this);
      this.replayButton.setOnClickListener(this);
      // All three buttons start hidden until the first state change.
      this.playButton.setVisibility(View.GONE);
      this.pauseButton.setVisibility(View.GONE);
      this.replayButton.setVisibility(View.GONE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // Rule 13 is CENTER_IN_PARENT.
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.root.setLayoutParams(params);
   }

   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
      // New params are built on each attach, so the constructor's CENTER_IN_PARENT rule is
      // dropped; without the panel the root simply fills the parent with no BELOW rule.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      PlayerComponent panel = player.getComponent("editorbuttons");
      if(panel != null && panel.getView() != null) {
         params.addRule(RelativeLayout.BELOW, panel.getView().getId());
      }

      this.root.setLayoutParams(params);
      // Layout params are set before the superclass attach runs, so they are already in place when
      // the base class handles the root.
      super.onPlayerAttached(player);
   }

   @Override
   public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
      // ERROR falls to the default branch, which leaves the buttons exactly as the previous state
      // set them.
      switch(state) {
      case PAUSED:
      case PREPARED:
      case STOPPED:
         this.playButton.setVisibility(View.VISIBLE);
         this.pauseButton.setVisibility(View.GONE);
         this.replayButton.setVisibility(View.GONE);
         break;
      case INIT:
      case IDLE:
      case STARTED:
         // While a recording is running, all three buttons stay hidden so the take cannot be
         // interrupted from here.
         if(!CameraPreviewView.isRecording()) {
            this.playButton.setVisibility(View.GONE);
            this.pauseButton.setVisibility(View.VISIBLE);
            this.replayButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.GONE);
            this.pauseButton.setVisibility(View.GONE);
            this.replayButton.setVisibility(View.GONE);
         }
         break;
      case COMPLETED:
         this.playButton.setVisibility(View.GONE);
         this.pauseButton.setVisibility(View.GONE);
         this.replayButton.setVisibility(View.VISIBLE);
         break;
      default:
         break;
      }

      // Visibility is set before the superclass sees the new state.
      super.onStateChanged(player, state);
   }

   @Override
   public final String getComponentTag() {
      return "editor-playback-buttons";
   }

   @Override
   public final View getView() {
      return this.root;
   }

   @Override
   public final void onClick(View view) {
      TrimmerView trimmer;
      // Because the switch uses the player's state, any of the three buttons triggers the same
      // action; for example, a click while STARTED always pauses.
      switch(this.playerView.getState()) {
      case PAUSED:
      case PREPARED:
      case STOPPED:
         this.playerView.startPlayback();
         break;
      // In INIT, IDLE and ERROR a click does nothing.
      case INIT:
      case IDLE:
      case ERROR:
      default:
         break;
      case STARTED:
         this.playerView.pausePlayback();
         break;
      case COMPLETED:
         // Replay starts from the trimmer's lower bound; for example, a 60000 ms duration with a
         // minimum of 0.25 seeks to 15000 ms. In commentary mode it starts from 0 instead.
         trimmer = (TrimmerView)this.playerView.getComponent("trimmer");
         // With no trimmer component registered, a click in COMPLETED does nothing at all, not
         // even a seek.
         if(trimmer != null) {
            GalveraRangeSlider rangeSlider = trimmer.rangeSlider;
            // The cast is only evaluated when the slider exists, because of short-circuiting; a
            // null slider seeks to 0.
            if(rangeSlider != null && !((CommentaryPlayerView)this.playerView).playingCommentary) {
               // The float product is truncated by the int cast, so 10001 ms with a minimum of 0.5
               // gives 5000.5 and seeks to 5000.
               this.playerView.seekTo((int)((float)this.playerView.getDuration() * rangeSlider.getMinValue()));
            } else {
               this.playerView.seekTo(0);
            }

            // The check stops a replay click from calling start on a player that is already
            // playing.
            if(!this.playerView.isPlaying()) {
               this.playerView.startPlayback();
            }
         }
      }

   }
}
