package com.galvera.Galvera.view.videoplayer;

import android.app.AlertDialog;
import android.content.Context;

import com.galvera.Galvera.communication.ActivityTracker;
import com.galvera.Galvera.model.session.MediaSource;
import com.galvera.Galvera.model.session.RecordingSession;
import com.galvera.Galvera.util.Capabilities;
import com.galvera.Galvera.view.videoplayer.components.CameraLayer;
import com.galvera.Galvera.view.videoplayer.components.FacecamLayer;
import com.galvera.Galvera.view.videoplayer.components.MicrophoneLayer;
import com.galvera.Galvera.view.videoplayer.components.MicrophoneOverlayLayer;
import com.galvera.Galvera.view.videoplayer.components.ScreenLayer;
import com.galvera.Galvera.view.videoplayer.components.ScreenOptionsLayer;
import com.galvera.Galvera.view.videoplayer.components.SpinnerLayer;
import com.galvera.Galvera.view.videoplayer.components.TitleLayer;
import com.galvera.Galvera.view.videoplayer.components.TopBarLayer;
import com.galvera.Galvera.view.videoplayer.components.TrimmedLayer;
import com.galvera.Galvera.view.videoplayer.components.TrimmerControl;

import java.util.ArrayList;

/**
 * Plays a recording session's sources and offers camera or microphone re-recording over the screen
 * video.
 */
public final class SessionPlayerView extends GalveraGenericVideoPlayerView implements
    SessionMarker {

  private RecordingSession session;
  private boolean screenTrimmed;
  private boolean cameraAllowed = false;
  private boolean microphoneAllowed = false;
  
  ScreenLayer screenLayer = null;
  PlayerComponent currentLayer = null;
  CameraLayer cameraLayer = null;
  TrimmerControl stateLayer = null;
  MicrophoneLayer microphoneLayer = null;
  TrimmedLayer trimmedLayer = null;
  TopBarLayer topBarLayer = null;
  
  public SessionPlayerView(Context context, RecordingSession session) {
    super(context);
    
    this.session = session;
    
    screenTrimmed = false;
 
    controlMargin = 20;
    sessionMode = true;
    
    // Each feature needs both the hardware and its enabled setting.
    cameraAllowed = Capabilities.hasCamera() && Capabilities.isCameraEnabled();
    microphoneAllowed = Capabilities.hasMicrophone() && Capabilities.isMicrophoneEnabled();
    
    stateLayer = new TrimmerControl(context);
    addComponent(stateLayer);
    
    topBarLayer = new TopBarLayer(context);
    addComponent(topBarLayer);
    // The title is shown only while idle.
    addComponent(new TitleLayer(context)).showInState(PlayerState.IDLE);
    
    microphoneLayer = new MicrophoneLayer(context);
    addComponent(microphoneLayer);

    addComponent(new SpinnerLayer(context));
    addComponent(new CameraEventsComponent(this, context));
    addComponent(new ScreenOptionsLayer(context));

    // Request each source, preferring its trimmed version when available
    ArrayList<MediaSource> reqs = new ArrayList<MediaSource>();
    // For each source at most one variant is requested, trimmed over untrimmed.
    if (session.getFiles(MediaSource.SCREEN_TRIMMED).size() > 0) {
      reqs.add(MediaSource.SCREEN_TRIMMED);
    } else if (session.getFiles(MediaSource.SCREEN).size() > 0) {
      reqs.add(MediaSource.SCREEN);
    }
    
    if (session.getFiles(MediaSource.CAMERA_TRIMMED).size() > 0) {
      reqs.add(MediaSource.CAMERA_TRIMMED);
    } else if (session.getFiles(MediaSource.CAMERA).size() > 0) {
      reqs.add(MediaSource.CAMERA);
    }
    
    if (session.getFiles(MediaSource.MICROPHONE_TRIMMED).size() > 0) {
      reqs.add(MediaSource.MICROPHONE_TRIMMED);
    } else if (session.getFiles(MediaSource.MICROPHONE).size() > 0) {
      reqs.add(MediaSource.MICROPHONE);
    }

    // With no files at all there is nothing to play, so the player goes straight to error.
    if (reqs.size() > 0) {
      requestNextSource(reqs);
    } else {
      setState(PlayerState.ERROR);
    }
  }
  
  /**
   * Loads the first untrimmed screen file paused at zero and switches the overlay to the untrimmed
   * camera or microphone track.
   */
  public void playScreenVideo() {
    if (session.getFiles(MediaSource.SCREEN).size() > 0) {
      screenTrimmed = false;
      updateRecordingLayer(screenTrimmed);
      loadVideo((String) session.getFiles(MediaSource.SCREEN).get(0), false, 0);
    }
  }

  /**
   * Same as playScreenVideo but with the trimmed screen file and trimmed overlay tracks.
   */
  public void playScreenTrimmed() {
    if (session.getFiles(MediaSource.SCREEN_TRIMMED).size() > 0) {
      if (session != null) {
        screenTrimmed = true;
        updateRecordingLayer(screenTrimmed);
        loadVideo((String) session.getFiles(MediaSource.SCREEN_TRIMMED).get(0), false, 0);
      }
    }
  }
  
  /**
   * Plays the session's selected source; only the trimmed screen source marks the screen as
   * trimmed.
   */
  public void playSelectedSource() {
    MediaSource selected = session.getSelectedSource();
    if (session.getFiles(selected).size() > 0) {
      if (session != null) {
        screenTrimmed = (selected ==  MediaSource.SCREEN_TRIMMED);
        updateRecordingLayer(screenTrimmed);
        loadVideo((String) session.getFiles(selected).get(0), false, 0);
      }
    }
  }
 
  public void finishPlayback() {
    videoView.pause();
    
    setState(PlayerState.COMPLETED);
    setControlsVisible(true);
  }
  
  public RecordingSession getSession() {
    return session;
  }

  public boolean isScreenTrimmed() {
    return screenTrimmed;
  }
  
  /**
   * Takes the first source off the list and requests it; the callback asks for the next, so
   * sources load one at a time in list order.
   */
  void requestNextSource(ArrayList<MediaSource> toAdd) {

    if(toAdd != null && toAdd.size() > 0) {
      MediaSource source = toAdd.get(0);
      toAdd.remove(0);

      session.requestSource(source, new SourceRequestCallback(this, toAdd));
    }
  }

  /**
   * Action for a cancelled recording dialog: with no overlay, restore the one matching the
   * recorded track; with one already present, do nothing.
   */
  PlaybackAction createActionForSource() {
    PlaybackAction action = null;
    
    if (currentLayer == null) {
      if (getRecordingMode() == RecordingMode.facecam) {
        action = new FacecamAction(this);
      } else if (getRecordingMode() == RecordingMode.microphone) {
        action = new MicrophoneAction(this);
      } else {
        action = new NoopAction(this);
      }
    } else {
      action = new IdleAction(this);
    }
    return action;
  }
  
  void addFacecamLayer() {
    currentLayer = new FacecamLayer(getContext());
    if (currentLayer != null) {
      addComponent(currentLayer);
    }
  }

  void addMicrophoneLayer() {
    currentLayer = new MicrophoneOverlayLayer(getContext());
    if (currentLayer != null) {
      addComponent(currentLayer);
    }
  }

  /**
   * Re-record when a camera or microphone track already exists, otherwise record fresh.
   */
  private PlaybackAction createRecordingAction(boolean isMicrophone) {
    PlaybackAction recordingAction = null;

    if (getRecordingMode() != RecordingMode.none) {
      recordingAction = new RerecordAction(this, isMicrophone);
    } else {
      recordingAction = new RecordAction(this, isMicrophone);
    }
    return recordingAction;
  }

  void showConfirmDialog(String msg, String yesStr, String noStr, PlaybackAction yesAction, PlaybackAction noAction) {
    AlertDialog.Builder alertCameraDialog = new AlertDialog.Builder(ActivityTracker.getCurrentActivity());
    alertCameraDialog.setMessage(msg).setPositiveButton(yesStr, new ConfirmClickListener(this, yesAction))
        .setNegativeButton(noStr, new CancelClickListener(this, noAction));
    alertCameraDialog.show();
  }
  
  /**
   * Microphone takes priority over camera when both tracks exist.
   */
  private RecordingMode getRecordingMode() {

    if (session.getFiles(MediaSource.MICROPHONE).size() > 0 || session.getFiles(MediaSource.MICROPHONE_TRIMMED).size() > 0) {
      return RecordingMode.microphone;
    } else if (session.getFiles(MediaSource.CAMERA).size() > 0 || session.getFiles(MediaSource.CAMERA_TRIMMED).size() > 0) {
      return RecordingMode.facecam;
    } else {
      return RecordingMode.none;
    }
  }
    
  /**
   * Microphone recording needs the camera allowed as well as the microphone.
   */
  public void startMicrophoneRecording() {
    
    if(!microphoneAllowed || !cameraAllowed) {
      return;
    }

    // Pauses before asking, so the video does not play behind the dialog.
    pause();
    
    // Without a headset, the user confirms first; cancelling runs the restore action.
    if (!Capabilities.isHeadsetConnected()) {
        showConfirmDialog(
          "To hear the game and for best result, please use headphones with microphone.", "Ok",
          "Cancel", createRecordingAction(true), createActionForSource());
    } else {
      createRecordingAction(true).execute();
    }
  }
  
  public void startCameraRecording() {
    
    if(!cameraAllowed) {
      return;
    }

    pause();
    
    if (!Capabilities.isHeadsetConnected()) {
        showConfirmDialog(
          "To hear the game and for best result, please use headphones with microphone.", "Ok",
          "Cancel", createRecordingAction(false), createActionForSource());
    } else {
      createRecordingAction(false).execute();
    }
  }

  /**
   * Returns from the screen recording view to normal layers, adding the facecam overlay only after
   * a successful recording.
   */
  public void showScreenLayers() {
    removeComponent(trimmedLayer);
    removeComponent(screenLayer);
    
    if(recordingStatus.getSuccessRecoding()) {
      currentLayer = new FacecamLayer(getContext());
      addComponent(currentLayer);
    }
    
    stateLayer.showInState(PlayerState.STARTED);
    addComponent(topBarLayer);
    addComponent(microphoneLayer);
    
    setDisplayMode(1);
  }

  /**
   * Returns from the camera recording view, adding the microphone overlay only after a successful
   * recording.
   */
  public void showCameraLayers() {
    removeComponent(trimmedLayer);
    removeComponent(cameraLayer);
    
    if(recordingStatus.getSuccessRecoding()) {
      currentLayer = new MicrophoneOverlayLayer(getContext());
      addComponent(currentLayer);
    }
    
    stateLayer.showInState(PlayerState.STARTED);
    addComponent(topBarLayer);
    addComponent(microphoneLayer);
    
    setDisplayMode(1);
  }

  /**
   * Replaces any overlay with one matching the screen variant; camera wins over microphone.
   */
  private void updateRecordingLayer(boolean screenTrimmed) {
    if (currentLayer != null) {
      removeComponent(currentLayer);
      currentLayer = null;
    }

    if (screenTrimmed) {
      if (session.getFiles(MediaSource.CAMERA_TRIMMED).size() != 0) {
        addFacecamLayer();
      } else if (session.getFiles(MediaSource.MICROPHONE_TRIMMED).size() != 0) {
        addMicrophoneLayer();
      }
    } else {
      if (session.getFiles(MediaSource.CAMERA).size() != 0) {
        addFacecamLayer();
      } else if (session.getFiles(MediaSource.MICROPHONE).size() != 0) {
        addMicrophoneLayer();
      }
    }
  }

  PlaybackAction createScreenLayerAction() {
    return new ScreenLayerAction(this);
  }

  PlaybackAction createCameraLayerAction() {
    return new CameraLayerAction(this);
  }
}
