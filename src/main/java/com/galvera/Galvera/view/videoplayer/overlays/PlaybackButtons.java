/*
 * Shows play, pause or replay controls over the editor player, under the tag that MicrophoneEditor
 * uses to hide and show it around a recording. onStateChanged makes at most one of the three
 * buttons visible for the current player state. onClick acts on the player state rather than on
 * which button was pressed. In the completed state, a click seeks back to the trim slider's start
 * and plays again.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.controls.TrimmerControl;

public final class PlaybackButtons extends ViewLifecycleAdapter implements View.OnClickListener, PlayerMarker {
    private View root;
    private View playButton;
    private View pauseButton;
    private View replayButton;

	public PlaybackButtons(Context context) {
		super(context);
		// Drops the error, idle and init states from the visible-state set kept by the base class.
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
        
        // All buttons start hidden until the first state change picks one.
        this.playButton.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.replayButton.setVisibility(View.GONE);
        
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.root.setLayoutParams(p);
	}
	
	@Override public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		PlayerComponent editorButtons = player.getComponent("editorbuttons");
		if (editorButtons != null && editorButtons.getView() != null) {
			p.addRule(RelativeLayout.BELOW, editorButtons.getView().getId());
		}
        // These params replace the centered ones from the constructor, so the root is anchored
        // below the editor buttons when they exist and otherwise only fills the parent.
        this.root.setLayoutParams(p);
		super.onPlayerAttached(player);
	}
	
	@Override public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
		switch(state) {
		case INIT:
		case IDLE:
		case STARTED:
			// While the camera preview is recording, no button shows, so playback cannot be paused
			// from here mid-recording.
			if (!CameraPreviewView.isRecording()) {
				this.playButton.setVisibility(View.GONE);
				this.pauseButton.setVisibility(View.VISIBLE);
				this.replayButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.GONE);
				this.pauseButton.setVisibility(View.GONE);
				this.replayButton.setVisibility(View.GONE);
			}
			break;

		case PAUSED:
		case STOPPED:
		case PREPARED:
			this.playButton.setVisibility(View.VISIBLE);
			this.pauseButton.setVisibility(View.GONE);
			this.replayButton.setVisibility(View.GONE);
			break;

		case COMPLETED:
			this.playButton.setVisibility(View.GONE);
			this.pauseButton.setVisibility(View.GONE);
			this.replayButton.setVisibility(View.VISIBLE);
			break;
			
		default:
			break;
		}
		super.onStateChanged(player, state);
	}
	
	@Override public final String getComponentTag() {
		return "editor-playback-buttons";
	}

	@Override public final View getView() {
		return root;
	}

	@Override public final void onClick(View v) {
		// All three buttons share this listener, and the player state decides the action.
		switch(playerView.getState()) {
		case STARTED:
			playerView.pausePlayback();
			break;

		case PAUSED:
		case STOPPED:
		case PREPARED:
			playerView.startPlayback();
			break;

		case COMPLETED:
			TrimmerControl trimmer = (TrimmerControl) playerView.getComponent("trimmer");
			// Without a trimmer component, a click in the completed state does nothing.
			if (trimmer != null) {
				GalveraRangeSlider rangeSlider = trimmer.getTrimSlider();
				// When the screen is already trimmed, replay starts from 0 instead of the slider
				// position.
				if (rangeSlider != null && !((SessionPlayerView) playerView).isScreenTrimmed()) {
					// For example, a slider minimum of 0.25 on an 8000 ms video seeks to 2000 ms.
					int startPos = (int) (rangeSlider.getMinValue() * playerView.getDuration());
					playerView.seekTo(startPos);
				} else {
					playerView.seekTo(0);
				}
				if (!playerView.isPlaying()) {
					playerView.startPlayback(); 
			    }
			}
			break;
			
		default:
			break;
		}
	}
}
