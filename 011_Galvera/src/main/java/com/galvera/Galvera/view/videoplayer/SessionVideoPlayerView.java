/*
 * Player for a recorded session held in MediaStorage. The constructor stacks the session overlays,
 * then orders up to three sources (screen, camera, microphone), each preferring trimmed files. It
 * loads them one at a time through SegmentLoadCallback and continuePlayback, or enters ERROR when
 * there are none. Other methods swap the facecam or microphone layer held in currentLayer and load
 * single files. They also show a headphone dialog whose actions depend on which source kind the
 * session holds.
 */
package com.galvera.Galvera.view.videoplayer;

import android.app.AlertDialog;
import android.content.Context;

import com.galvera.Galvera.communication.ApiContext;
import com.galvera.Galvera.media.edit.ClipSource;
import com.galvera.Galvera.media.edit.MediaStorage;
import com.galvera.Galvera.util.DeviceInfo;
import com.galvera.Galvera.view.videoplayer.overlays.AudioOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.ErrorOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.FacecamOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.FacecamRecorderOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.LoadingOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.MicrophoneEditor;
import com.galvera.Galvera.view.videoplayer.overlays.MicrophoneOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.PlaybackButtons;
import com.galvera.Galvera.view.videoplayer.overlays.ProcessingView;
import com.galvera.Galvera.view.videoplayer.overlays.SessionBottomBarOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.SessionOverlay;

import java.util.ArrayList;

public final class SessionVideoPlayerView extends  GalveraGenericVideoPlayerView implements PlayerMarker{
	private MediaStorage session;
	/**
	 * True when the trimmed view is selected; addLayerForSelection then picks its camera or
	 * microphone layer from trimmed files.
	 */
	private boolean facecamSelected;
	/**
	 * Both flags are read once from DeviceInfo in the constructor. microphoneNeeded gates the
	 * optional dialog entirely, while headphonesNeeded only decides whether activate() runs first.
	 */
	private boolean microphoneNeeded = false;
	private boolean headphonesNeeded = false; 

	FacecamRecorderOverlay screenLayer = null;
	/**
	 * The one facecam or microphone layer currently shown; it is removed before another replaces
	 * it.
	 */
	PlayerLayer currentLayer = null;
	MicrophoneEditor cameraLayer = null;
	SessionOverlay overlayLayer = null;
	PlaybackButtons microphoneLayer = null;
	AudioOverlay audioLayer = null;
	SessionBottomBarOverlay bottomBar = null;
	
	public SessionVideoPlayerView(Context viewContext, MediaStorage data) {
		super(viewContext);
		session = data;
		facecamSelected = false; 
		
		maxLayers = 20;
		controlsVisible = true; //force control visibility
		
		microphoneNeeded = DeviceInfo.hasMicrophone() && DeviceInfo.isMicrophoneAllowed();
		headphonesNeeded = DeviceInfo.isHeadphoneCheckSupported() && DeviceInfo.isHeadphoneCheckEnabled();
		
		// adding layers		
		this.overlayLayer = new SessionOverlay(viewContext);
		addLayer(this.overlayLayer);
		this.bottomBar = new SessionBottomBarOverlay(viewContext);
		addLayer(this.bottomBar);
		
		LoadingOverlay loadingOverlay = new LoadingOverlay(viewContext);
		addLayer(loadingOverlay).showInState(PlayerState.IDLE);		
		
		this.microphoneLayer = new PlaybackButtons(viewContext);
		addLayer(this.microphoneLayer);
		addLayer(new ErrorOverlay(viewContext));		
		addLayer(new SessionEventsHandler(this, viewContext));
		
		ProcessingView processingView = new ProcessingView(viewContext);
		addLayer(processingView);
		
		// start playing back
		ArrayList<ClipSource> segmentsToPlayback = new ArrayList<ClipSource>();
		// Does screen trimmed exist
		if (session.getFiles(ClipSource.SCREEN_TRIMMED).size() > 0) segmentsToPlayback.add(ClipSource.SCREEN_TRIMMED);
		else if (session.getFiles(ClipSource.SCREEN).size() > 0) segmentsToPlayback.add(ClipSource.SCREEN);
		// Add camera
		if (session.getFiles(ClipSource.CAMERA_TRIMMED).size() > 0) segmentsToPlayback.add(ClipSource.CAMERA_TRIMMED);
		else if (session.getFiles(ClipSource.CAMERA).size() > 0) segmentsToPlayback.add(ClipSource.CAMERA);
		// Add microphone
		if (session.getFiles(ClipSource.MICROPHONE_TRIMMED).size() > 0) segmentsToPlayback.add(ClipSource.MICROPHONE_TRIMMED);
		else if (session.getFiles(ClipSource.MICROPHONE).size() > 0) segmentsToPlayback.add(ClipSource.MICROPHONE);
		// Playback
		if (segmentsToPlayback.size() > 0) playNextSegment(segmentsToPlayback);		
		else {
			// Only an empty source list reaches here. For example, a session with SCREEN and
			// CAMERA_TRIMMED files yields [SCREEN, CAMERA_TRIMMED] and starts playing instead.
			setState(PlayerState.ERROR);
		}
		
	}
	
	/**
	 * Loads the first untrimmed screen file, paused at 0, with the untrimmed camera or microphone
	 * layer. Does nothing when there are no SCREEN files.
	 */
	public void showScreen() {
		if (session.getFiles(ClipSource.SCREEN).size() > 0) {
			facecamSelected = false;
			addLayerForSelection(facecamSelected);
			String filename = (String) session.getFiles(ClipSource.SCREEN).get(0);
			load(filename, false, 0);			
		}		
	}

	/**
	 * Trimmed counterpart: sets facecamSelected and takes the camera or microphone layer from
	 * trimmed files.
	 */
	public void showScreenTrimmed() {
	  
		if (session.getFiles(ClipSource.SCREEN_TRIMMED).size() > 0 && session != null) {
			facecamSelected = true;
			addLayerForSelection(facecamSelected);
			String filename = (String) session.getFiles(ClipSource.SCREEN_TRIMMED).get(0);
			load(filename, false, 0);			
		}
	}
	
	/**
	 * Displays the last segment in this session.
	 */
	public void showLastSegment() {
		// facecamSelected becomes true only when the last source is SCREEN_TRIMMED; any other last
		// source selects layers from untrimmed files.
		ClipSource segment = session.getLastSource();
		if (session.getFiles(segment).size() > 0 && session != null) {
			facecamSelected = segment == ClipSource.SCREEN_TRIMMED;
			
			addLayerForSelection(facecamSelected);		
			String filename = (String) session.getFiles(segment).get(0);
			load(filename, false, 0);
		}
	}
	
	public void onSessionComplete() {		
		this.mediaPlayer.pause();
		setState(PlayerState.COMPLETED);
		showControls(true);
	}
	
	public MediaStorage getSession() {
		return this.session;
	}
	
	public boolean isFacecamSelected() {
		return facecamSelected;
	}
	
	private void playNextSegment(ArrayList<ClipSource> playableSegments) {
		// The list is consumed in place: the head is removed and loaded, and the
		// SegmentLoadCallback carries the remainder, which returns here through continuePlayback
		// until the list is empty.
		if (playableSegments == null || playableSegments.size() <= 0) return;
		
		ClipSource segmentToPlay = playableSegments.get(0);
		playableSegments.remove(0);
		
		// Load source with filename
		session.loadSource(segmentToPlay, new SegmentLoadCallback(this, playableSegments));
	}
	
	/**
	 * Microphone files take precedence over camera files: they give MicrophoneOkAction, camera
	 * files give FacecamOkAction, and otherwise the result is DefaultOkAction.
	 */
	final SessionAction createOkAction() {
	        
		if (currentSourceType() == SourceType.facecam) { 
			return new FacecamOkAction(this);
		} else if (currentSourceType() == SourceType.microphone) {
			return new MicrophoneOkAction( this);			
		} else { 
			return new DefaultOkAction(this);
		}		
	}
	
	final void addCameraLayer() {
		currentLayer = new FacecamOverlay(getContext());
		
		if (currentLayer != null) addLayer(currentLayer);
		
	}
	
	final void addMicrophoneLayer() {
		currentLayer = new MicrophoneOverlay(getContext());
		
		if (currentLayer != null) addLayer(currentLayer);
		
	}

	private SessionAction createCancelAction(boolean force) {
        
        if (currentSourceType() != SourceType.none) {
            return new SourceCancelAction( this, force);
        } else { 
            return new NoSourceCancelAction( this, force);
        }       
        
    }
	
	/**
	 * The dialog is built on the activity from ApiContext, not on this view's context. The
	 * positive button runs okAction and the negative button runs cancelAction.
	 */
	final void showConfirmDialog(String message, String okText, String cancelText, SessionAction okAction, SessionAction cancelAction) {
    	AlertDialog.Builder builder;
    	
		builder = new AlertDialog.Builder(ApiContext.getActivity());		
    	
		builder.setMessage(message).setPositiveButton(okText, new PositiveButtonListener(this, okAction))
				.setNegativeButton(cancelText, new NegativeButtonListener(this, cancelAction));
		builder.show();
	}

    /**
     * Classifies the session by which files it holds, checking microphone first, so a session with
     * both camera and microphone files counts as microphone.
     */
    private SourceType currentSourceType() {
        if ((session.getFiles(ClipSource.MICROPHONE)).size() > 0 || (session.getFiles(ClipSource.MICROPHONE_TRIMMED)).size() > 0) {
            return SourceType.microphone;
        } else if ((session.getFiles(ClipSource.CAMERA)).size() > 0 || (session.getFiles(ClipSource.CAMERA_TRIMMED)).size() > 0) {
            return SourceType.facecam;
        } else { 
            return SourceType.none;
        }
    }
	
	public void showMicrophoneDialog() {		
		if (currentLayer != null) {
			removeLayer(currentLayer);
			currentLayer = null;
		}
		
		// Activation here depends only on headphonesNeeded; the headset check below happens either
		// way.
		if (headphonesNeeded) activate();

		if (!DeviceInfo.isHeadsetConnected()) {
			// The Ok button runs the action from createCancelAction(true) and the Cancel button
			// runs createOkAction(). With a headset connected, that first action runs directly
			// without a dialog.
			showConfirmDialog("To hear the game and for best result, please use headphones with microphone.", "Ok", "Cancel", createCancelAction(true), createOkAction());		
		} else {
			createCancelAction(true).execute();
		}
	}
	
	public void showMicrophoneDialogOptional() {	  
		if (currentLayer != null) {
			removeLayer(currentLayer);
			currentLayer = null;
		}		
		
		// When microphoneNeeded is false, nothing happens beyond clearing currentLayer. Actions
		// built here pass force as false.
		if (microphoneNeeded) {
			activate();
			
			if (!DeviceInfo.isHeadsetConnected()) {
				showConfirmDialog("To hear the game and for best result, please use headphones with microphone.", "Ok", "Cancel", createCancelAction(false), createOkAction());
			} else {
				createCancelAction(false).execute();
			}			
			
		}
		
		
	}
	
	/**
	 * Removes the audio and screen recorder layers that ScreenStateAction added. It adds a facecam
	 * layer only if the last recording succeeded, then restores the session overlay, bottom bar
	 * and playback buttons and sets display mode 1.
	 */
	public void startRecordingWithFacecam() {	  
		removeLayer(audioLayer);
		removeLayer(screenLayer);
		
		if (CameraPreviewView.getSuccessRecoding()) {
			currentLayer = new FacecamOverlay(getContext());
			addLayer(currentLayer);
		}	  
		
		this.overlayLayer.showInState(PlayerState.STARTED);
		addLayer(this.bottomBar);
		addLayer(this.microphoneLayer);
		setDisplayMode(1);
	}
	
	/**
	 * Microphone counterpart: removes the audio layer and the microphone editor from
	 * CameraStateAction, and adds a microphone layer only after a successful recording.
	 */
	public void startRecordingWithMicrophone() {		
		removeLayer(audioLayer);	  	  
		removeLayer(cameraLayer);
		
		if (CameraPreviewView.getSuccessRecoding()) {
			currentLayer = new MicrophoneOverlay(getContext());
			addLayer(currentLayer);
		}
		
		this.overlayLayer.showInState(PlayerState.STARTED);
		addLayer(this.bottomBar);
		addLayer(this.microphoneLayer);
		setDisplayMode(1);
	}

	/**
	 * withFacecam chooses trimmed or untrimmed files, camera beats microphone, and with neither no
	 * layer is added. For example, withFacecam true with only MICROPHONE_TRIMMED files gives a
	 * microphone layer.
	 */
	private void addLayerForSelection(boolean withFacecam) {
		
		if (currentLayer != null) {
			removeLayer(currentLayer);
			currentLayer = null;
		}
		
		if (withFacecam) {
			if (session.getFiles(ClipSource.CAMERA_TRIMMED).size() != 0) { 
				addCameraLayer();
			} else if (session.getFiles(ClipSource.MICROPHONE_TRIMMED).size() != 0) { 
				addMicrophoneLayer();	
			}
		} else {
			if (session.getFiles(ClipSource.CAMERA).size() != 0) { 
				addCameraLayer();
			} else if (session.getFiles(ClipSource.MICROPHONE).size() != 0) { 
				addMicrophoneLayer();	
			}
		}
		
	}

	// Lets the segment load callback continue with the remaining sources.
	static void continuePlayback(SessionVideoPlayerView player, ArrayList<ClipSource> playableSegments) {
		player.playNextSegment(playableSegments);
	}

	static SessionAction createScreenStateAction(SessionVideoPlayerView player) {
		return new ScreenStateAction(player);
	}

	static SessionAction createCameraStateAction(SessionVideoPlayerView player) {
		return new CameraStateAction(player);
	}

}
