/*
 * Player for an edit session: it fetches the session's screen, camera and microphone tracks one at
 * a time, then plays one with a matching commentary overlay. The constructor builds the request
 * list and passes it to requestNextSource, which works with SourceRequestCallback to walk the
 * list. When the list is used up, playSelectedSource loads the track the session picks. The
 * overlay lives in currentLayer; play methods rebuild it through updateRecordingLayer, while the
 * screen and camera layer actions swap whole layer sets that showScreenLayers and showCameraLayers
 * put back.
 */
package com.galvera.Galvera.view.videoplayer;

import android.app.AlertDialog;
import android.content.Context;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.controls.CameraLayer;
import com.galvera.Galvera.view.videoplayer.controls.FacecamLayer;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneLayer;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneOverlayLayer;
import com.galvera.Galvera.view.videoplayer.controls.ScreenLayer;
import com.galvera.Galvera.view.videoplayer.controls.ScreenOptionsLayer;
import com.galvera.Galvera.view.videoplayer.controls.SpinnerLayer;
import com.galvera.Galvera.view.videoplayer.controls.TitleLayer;
import com.galvera.Galvera.view.videoplayer.controls.TopBarLayer;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;
import com.galvera.Galvera.view.videoplayer.controls.TrimmerControl;

import java.util.ArrayList;

public final class SessionPlayerView extends GalveraGenericVideoPlayerView implements
    SessionMarker {

  private EditSession session;
  /**
   * True when the loaded screen track is SCREEN_TRIMMED; decides which track family
   * updateRecordingLayer reads.
   */
  private boolean screenTrimmed;
  /**
   * Both permission flags are computed once in the constructor and checked by startCameraRecording
   * and startMicrophoneRecording.
   */
  private boolean cameraAllowed = false;
  private boolean microphoneAllowed = false;
  
  ScreenLayer screenLayer = null;
  /**
   * The commentary overlay most recently added (FacecamLayer or MicrophoneOverlayLayer), or null
   * when none is shown.
   */
  PlayerComponent currentLayer = null;
  CameraLayer cameraLayer = null;
  TrimmerControl stateLayer = null;
  MicrophoneLayer microphoneLayer = null;
  TrimmedLayer trimmedLayer = null;
  TopBarLayer topBarLayer = null;
  
  public SessionPlayerView(Context context, EditSession session) {
    super(context);
    
    this.session = session;
    
    screenTrimmed = false;
 
    positionIntervalMs = 20;
    controlsPinned = true;
    
    cameraAllowed = GalveraDevice.hasFrontCamera() && GalveraDevice.hasCameraPermission();
    microphoneAllowed = GalveraDevice.hasMicrophone() && GalveraDevice.hasRecordAudioPermission();
    
    stateLayer = new TrimmerControl(context);
    addComponent(stateLayer);
    
    topBarLayer = new TopBarLayer(context);
    addComponent(topBarLayer);
    // Adds IDLE to the title's visible states, so the title shows before playback.
    addComponent(new TitleLayer(context)).addVisibleState(PlayerState.IDLE);
    
    microphoneLayer = new MicrophoneLayer(context);
    addComponent(microphoneLayer);

    addComponent(new SpinnerLayer(context));
    addComponent(new CameraEventsComponent(this, context));
    addComponent(new ScreenOptionsLayer(context));

    // Request each source, preferring its trimmed version when available
    ArrayList<TrackType> reqs = new ArrayList<TrackType>();
    // At most one request per source kind, trimmed first. Example: a session with SCREEN, CAMERA
    // and CAMERA_TRIMMED items yields [SCREEN, CAMERA_TRIMMED].
    if (session.getItems(TrackType.SCREEN_TRIMMED).size() > 0) {
      reqs.add(TrackType.SCREEN_TRIMMED);
    } else if (session.getItems(TrackType.SCREEN).size() > 0) {
      reqs.add(TrackType.SCREEN);
    }
    
    if (session.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
      reqs.add(TrackType.CAMERA_TRIMMED);
    } else if (session.getItems(TrackType.CAMERA).size() > 0) {
      reqs.add(TrackType.CAMERA);
    }
    
    if (session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) {
      reqs.add(TrackType.MICROPHONE_TRIMMED);
    } else if (session.getItems(TrackType.MICROPHONE).size() > 0) {
      reqs.add(TrackType.MICROPHONE);
    }

    // With nothing to fetch there is nothing to play, so the player goes straight to ERROR.
    if (reqs.size() > 0) {
      requestNextSource(reqs);
    } else {
      setState(PlayerState.ERROR);
    }
  }
  
  /**
   * Rebuilds the overlay from untrimmed tracks, then loads the first SCREEN item at 0 without
   * starting it; does nothing when there is none.
   */
  public void playScreenVideo() {
    if (session.getItems(TrackType.SCREEN).size() > 0) {
      screenTrimmed = false;
      updateRecordingLayer(screenTrimmed);
      loadVideo(session.getItems(TrackType.SCREEN).get(0), false, 0);
    }
  }

  public void playScreenTrimmed() {
    if (session.getItems(TrackType.SCREEN_TRIMMED).size() > 0) {
      if (session != null) {
        screenTrimmed = true;
        updateRecordingLayer(screenTrimmed);
        loadVideo(session.getItems(TrackType.SCREEN_TRIMMED).get(0), false, 0);
      }
    }
  }
  
  /**
   * Reached through SourceRequestCallback once every requested source is fetched. The session's
   * getPlayableType picks the track, and only SCREEN_TRIMMED counts as trimmed for the overlay.
   */
  public void playSelectedSource() {
    TrackType selected = session.getPlayableType();
    if (session.getItems(selected).size() > 0) {
      if (session != null) {
        screenTrimmed = (selected ==  TrackType.SCREEN_TRIMMED);
        updateRecordingLayer(screenTrimmed);
        loadVideo(session.getItems(selected).get(0), false, 0);
      }
    }
  }
 
  /**
   * Pauses the underlying player, moves to COMPLETED and schedules the controls to hide.
   */
  public void finishPlayback() {
    videoPlayer.pause();
    
    setState(PlayerState.COMPLETED);
    scheduleHideControls(true);
  }
  
  public EditSession getSession() {
    return session;
  }

  public boolean isScreenTrimmed() {
    return screenTrimmed;
  }
  
  /**
   * Removes the head of the list in place and requests it. The same shortened list travels in
   * SourceRequestCallback, which calls back here until it is empty. Example: [SCREEN, CAMERA]
   * requests SCREEN now, then CAMERA, then plays. A null or empty list does nothing.
   */
  void requestNextSource(ArrayList<TrackType> toAdd) {

    if(toAdd != null && toAdd.size() > 0) {
      TrackType source = toAdd.get(0);
      toAdd.remove(0);

      session.requestItem(source, new SourceRequestCallback(this, toAdd));
    }
  }

  /**
   * Builds the dialog's cancel action. With no overlay shown, it restores one that matches
   * getRecordingMode through FacecamAction, MicrophoneAction or NoopAction. With an overlay
   * already shown, it returns IdleAction.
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
   * A session that already holds a commentary track gets CommentaryDeleteAction, otherwise
   * PlaybackToggleAction; isMicrophone is passed to either.
   */
  private PlaybackAction createRecordingAction(boolean isMicrophone) {
    PlaybackAction recordingAction = null;

    if (getRecordingMode() != RecordingMode.none) {
      recordingAction = new CommentaryDeleteAction(this, isMicrophone);
    } else {
      recordingAction = new PlaybackToggleAction(this, isMicrophone);
    }
    return recordingAction;
  }

  /**
   * The dialog belongs to the activity from GalveraActivityCallbacks. Ok runs yesAction through
   * ConfirmClickListener, and Cancel gives noAction to ActionClickListener.
   */
  void showConfirmDialog(String msg, String yesStr, String noStr, PlaybackAction yesAction, PlaybackAction noAction) {
    AlertDialog.Builder alertCameraDialog = new AlertDialog.Builder(GalveraActivityCallbacks.getCurrentActivity());
    alertCameraDialog.setMessage(msg).setPositiveButton(yesStr, new ConfirmClickListener(this, yesAction))
        .setNegativeButton(noStr, new ActionClickListener(this, noAction));
    alertCameraDialog.show();
  }
  
  /**
   * Microphone tracks win over camera tracks: a session with both MICROPHONE and CAMERA items
   * reports microphone.
   */
  private RecordingMode getRecordingMode() {

    if (session.getItems(TrackType.MICROPHONE).size() > 0 || session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) {
      return RecordingMode.microphone;
    } else if (session.getItems(TrackType.CAMERA).size() > 0 || session.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
      return RecordingMode.facecam;
    } else {
      return RecordingMode.none;
    }
  }
    
  /**
   * Pauses first. Without a wired headset it asks before running the recording action; with one it
   * runs the action at once.
   */
  public void startMicrophoneRecording() {
    
    if(!microphoneAllowed || !cameraAllowed) {
      return;
    }

    pausePlayback();
    
    if (!GalveraDevice.isWiredHeadsetConnected()) {
        showConfirmDialog(
          "To hear the game and for best result, please use headphones with microphone.", "Ok",
          "Cancel", createRecordingAction(true), createActionForSource());
    } else {
      createRecordingAction(true).execute();
    }
  }
  
  /**
   * Same flow as startMicrophoneRecording, gated on cameraAllowed, with isMicrophone false.
   */
  public void startCameraRecording() {
    
    if(!cameraAllowed) {
      return;
    }

    pausePlayback();
    
    if (!GalveraDevice.isWiredHeadsetConnected()) {
        showConfirmDialog(
          "To hear the game and for best result, please use headphones with microphone.", "Ok",
          "Cancel", createRecordingAction(false), createActionForSource());
    } else {
      createRecordingAction(false).execute();
    }
  }

  /**
   * Undoes ScreenLayerAction: it removes the trimmed and screen layers, and adds a FacecamLayer
   * only when CameraPreviewView.getSuccessRecoding() is true. It then restores the trimmer in
   * STARTED and re-adds the top bar and microphone layer.
   */
  public void showScreenLayers() {
    removeComponent(trimmedLayer);
    removeComponent(screenLayer);
    
    if(CameraPreviewView.getSuccessRecoding()) {
      currentLayer = new FacecamLayer(getContext());
      addComponent(currentLayer);
    }
    
    stateLayer.addVisibleState(PlayerState.STARTED);
    addComponent(topBarLayer);
    addComponent(microphoneLayer);
    
    scheduleHideControls(true);
  }

  /**
   * Mirror of showScreenLayers for CameraLayerAction; the restored overlay here is a
   * MicrophoneOverlayLayer.
   */
  public void showCameraLayers() {
    removeComponent(trimmedLayer);
    removeComponent(cameraLayer);
    
    if(CameraPreviewView.getSuccessRecoding()) {
      currentLayer = new MicrophoneOverlayLayer(getContext());
      addComponent(currentLayer);
    }
    
    stateLayer.addVisibleState(PlayerState.STARTED);
    addComponent(topBarLayer);
    addComponent(microphoneLayer);
    
    scheduleHideControls(true);
  }

  /**
   * Drops the old overlay, then prefers camera over microphone within the chosen family. Example:
   * with screenTrimmed true, no CAMERA_TRIMMED items and one MICROPHONE_TRIMMED item, a
   * MicrophoneOverlayLayer is added. With no matching items, no overlay is added.
   */
  private void updateRecordingLayer(boolean screenTrimmed) {
    if (currentLayer != null) {
      removeComponent(currentLayer);
      currentLayer = null;
    }

    if (screenTrimmed) {
      if (session.getItems(TrackType.CAMERA_TRIMMED).size() != 0) {
        addFacecamLayer();
      } else if (session.getItems(TrackType.MICROPHONE_TRIMMED).size() != 0) {
        addMicrophoneLayer();
      }
    } else {
      if (session.getItems(TrackType.CAMERA).size() != 0) {
        addFacecamLayer();
      } else if (session.getItems(TrackType.MICROPHONE).size() != 0) {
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

  /**
   * The face-cam commentary recorder (ScreenLayer), which the face-cam button asks for.
   */
  static PlaybackAction primaryAction(SessionPlayerView view) {
    return view.createScreenLayerAction();
  }

  /**
   * The microphone commentary recorder (CameraLayer), which the microphone button asks for.
   */
  static PlaybackAction secondaryAction(SessionPlayerView view) {
    return view.createCameraLayerAction();
  }
}
