/*
 * Records microphone audio while the session video plays, shown as a draggable overlay on the
 * session player. When it is attached to a player and its container already has a parent,
 * onPlayerAttached clears earlier microphone and camera tracks and hides the playback buttons and
 * trimmer. It then points a MediaRecorder at a new session path, starts polling the VU meter and
 * hands off to RecordingCountdown. When the countdown finishes, it starts the recorder and
 * playback. stopRecording undoes this setup and shows the hidden components again; it runs when
 * playback completes, when the stop button is pressed, when the current activity pauses, or when
 * starting the recording fails. The recorder, handler and recording flag are shared with
 * RecordingCountdown, VuMeterUpdater and StopButtonListener.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;

@SuppressLint("NewApi")
public final class MicrophoneEditor extends OverlayBase implements Application.ActivityLifecycleCallbacks, PlayerMarker {
	private RelativeLayout container;
	/**
	 * Created in onPlayerAttached, prepared and started by RecordingCountdown, and released and
	 * nulled by stopRecording.
	 */
	MediaRecorder recorder = null;
	/**
	 * Taken from SessionManager when the editor is constructed, not when it is attached; the
	 * recording paths and the saved overlay origin both come from it.
	 */
	private EditSession micSettings = SessionManager.getCurrentSession();
	ClipDrawable vuMeter = null;
	View stopButton;
	private View vuMeterView;
	/**
	 * Read by VuMeterUpdater on each tick; stopRecording clears it, which ends the polling chain.
	 */
	boolean recording = false;
	/**
	 * When false, RecordingCountdown mutes the player before recording starts.
	 */
	boolean autoPlay = false;
    private Activity activity = null;
    private Application application = null;
    private RelativeLayout editorLayout = null;
	
	/**
	 * Created in onPlayerAttached on the calling thread's looper and nulled in stopRecording.
	 */
	Handler handler;
	private Runnable vuMeterRunnable = new VuMeterUpdater(this);

	public MicrophoneEditor(Context context, Boolean autoPlay) {
		super(context);
		this.autoPlay = autoPlay;
		this.container = new RelativeLayout(context);
	}
	
	@Override public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) {
		super.onConfigurationChanged(player, newConfig);
		PlayerComponent editorButtons = player.getComponent("editorbuttons");
		if (editorButtons != null && editorButtons.getView() != null) {
			// The cast relies on the RelativeLayout params that onPlayerAttached sets on the
			// container.
			LayoutParams lp = (LayoutParams) container.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, editorButtons.getView().getId());
			StringBuilder builder = new StringBuilder("ID: ");
			builder.append(editorButtons.getView().getId()).append(" X:").append(editorButtons.getView().getWidth()).append(", Y:").append(editorButtons.getView().getHeight());
			builder.toString();
			container.invalidate();
		}
	}
	
	@Override public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		super.onPlayerAttached(player);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lp);
		
		// All setup below runs only when the container already sits in a RelativeLayout parent,
		// which also receives the countdown overlay.
		RelativeLayout parent = (RelativeLayout) container.getParent();
		if (parent != null) {
			boolean trimmed = false;
			if (((SessionPlayerView) this.playerView).isScreenTrimmed()) {
				trimmed = true;
			}
			// Trimmed and untrimmed sessions keep separate microphone and camera tracks, and only
			// the pair that matches the current mode is cleared before the new recording.
			if (trimmed) {
				micSettings.clearItems(TrackType.MICROPHONE_TRIMMED);
				micSettings.clearItems(TrackType.CAMERA_TRIMMED);
			} else {
				micSettings.clearItems(TrackType.MICROPHONE);
				micSettings.clearItems(TrackType.CAMERA);
			}
			
			activity = GalveraActivityCallbacks.getCurrentActivity();
			if (activity != null) {
				application = activity.getApplication();
				if (application != null) {
					// Registered so that pausing the activity reaches onActivityPaused and stops
					// recording; stopRecording unregisters it.
					application.registerActivityLifecycleCallbacks(this);
				}
			}
			
			CameraPreviewView.setSuccessRecording(false);
			this.playerView.pausePlayback();
			// Recording always begins from the start of the video.
			this.playerView.seekTo(0);
			
			PlayerComponent content = this.playerView.getComponent("editor-playback-buttons");
			content.hide();

			content = this.playerView.getComponent("trimmer");
			content.hide();
			container.removeAllViews();
			
			editorLayout = (RelativeLayout) this.inflate(R.layout.galvera_video_microphone_editor);
			container.addView(editorLayout);
			this.setDraggedView(editorLayout);
			// 10dp padding, five times as much at the bottom of the content
			int padding = (int) (10.0f * context.getResources().getDisplayMetrics().density);
			// On a screen with density 1.5 this gives 15 px on three sides and 75 px at the
			// bottom.
			customPadding = new Rect(padding, padding, padding, padding * 5);
			defaultPadding = new Rect(padding, padding, padding, padding);
			draggedView.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);
			container.requestLayout();
			container.invalidate();
			
			RelativeLayout countdownLayout = (RelativeLayout) this.inflate(R.layout.galvera_facecam_countdown);
			parent.addView(countdownLayout);									
			TextView countdownText = (TextView) parent.findViewById(R.id.countDown);
			countdownText.setVisibility(View.VISIBLE);
			// Raised after the countdown layout is added to the same parent.
			container.bringToFront();
					        	       
	        // Restores the last dragged overlay position, which onTouchUp persists.
	        setOrigin(FaceCam.loadPreviewOrigin());
	        
			// Without a session, no recorder is created here.
			if (micSettings != null) {
				// The setters follow MediaRecorder's required order of source, format, encoder,
				// then output file; prepare and start happen later, in
				// RecordingCountdown.onFinish.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
				recorder.setAudioSamplingRate(44100);
				String file = null;
				if (((SessionPlayerView) this.playerView).isScreenTrimmed()) {
					micSettings.clearItems(TrackType.MICROPHONE_TRIMMED);
					micSettings.clearItems(TrackType.CAMERA_TRIMMED);
					file = micSettings.createItemPath(TrackType.MICROPHONE_TRIMMED);
				} else {
					micSettings.clearItems(TrackType.MICROPHONE);
					micSettings.clearItems(TrackType.CAMERA);
					file = micSettings.createItemPath(TrackType.MICROPHONE);
				}
				recorder.setOutputFile(file);
			}
			recording = true;
			vuMeterView = inflate(R.layout.galvera_editor_vumeters);
			editorLayout.addView(vuMeterView);
			attachTouchListeners(vuMeterView);
			ImageView vuMeterImageView = (ImageView) editorLayout.findViewById(R.id.vuMeter);
			vuMeter = (ClipDrawable) vuMeterImageView.getDrawable();

			handler = new Handler();
			// The first VU meter update runs 100 ms from now, and VuMeterUpdater reposts itself at
			// the same interval.
			handler.postDelayed(vuMeterRunnable, 100);
			
			recording = true;
			
			TrimmedLayer timeline = (TrimmedLayer) this.playerView.getComponent("facecamtimeline");
			// Recording and playback start only when this four-second countdown finishes.
			new RecordingCountdown(this, countdownText, parent, countdownLayout, timeline).start();
		}
	}

	@Override public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
		new StringBuilder("state changed to: ").append(state.toString()).toString();
		// Reaching the end of the video ends the recording; the base class is notified afterwards.
		if (state == PlayerState.COMPLETED) {
			stopRecording();
		}
		super.onStateChanged(player, state);
	}
	
	@Override public final String getComponentTag() {
		return "microphone";
	}

	@Override public final View getView() {
		return container;
	}

	/**
	 * The recorder and handler are nulled after teardown, so a repeat call skips those steps but
	 * still resets the player and shows the editor components again.
	 */
	final void stopRecording() {
		CameraPreviewView.setRecording(false);
	    if (application != null) {
			application.unregisterActivityLifecycleCallbacks(this);
		}

		if (recorder != null) {
			try {
				recorder.stop();
				// The success flag is set only when stop returns normally; onPlayerAttached
				// cleared it before recording.
				CameraPreviewView.setSuccessRecording(true);
			} catch (Exception e) {
			}
			
			// Release runs whether or not stop succeeded.
			recorder.release();
			recorder = null;
		}
		recording = false;
		
		RelativeLayout parent = (RelativeLayout) container.getParent();
		if (parent != null) {
			parent.removeView(vuMeterView);
		}
		
		if (handler != null) {
			handler.removeCallbacks(vuMeterRunnable);
			handler = null;
		}

		if (playerView != null) {
			playerView.pausePlayback();
			playerView.seekTo(0);
			
			SessionPlayerView vidPlayer = (SessionPlayerView) playerView;
			vidPlayer.showCameraLayers();
			
			PlayerComponent content = playerView.getComponent("editorbuttons");
			content.show();
			
			content = playerView.getComponent("editor-playback-buttons");
			content.show();
			
			content = playerView.getComponent("trimmer");
			content.show();
		}
	}
	
	@Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override public final void onActivityStarted(Activity activity) {}
	@Override public final void onActivityResumed(Activity activity) {}
	/**
	 * Leaving the activity stops the recording.
	 */
	@Override public final void onActivityPaused(Activity activity) {
		stopRecording();
	}
	@Override public final void onActivityStopped(Activity activity) {}
	@Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override public final void onActivityDestroyed(Activity activity) {}

	@Override protected final void onTouchUp(MotionEvent event) {
		super.onTouchUp(event);
		// Persists the dragged position with the session; onPlayerAttached restores it through
		// FaceCam.loadPreviewOrigin.
		FaceCam.saveOrigin(origin, this.micSettings);
	}
}
