/*
 * Records a microphone commentary track while the video plays. On attach it clears the session's
 * earlier microphone and camera items. It hides the playback and trimmer controls, shows a
 * draggable panel with a VU meter and starts a four-second countdown, after which the
 * MediaRecorder and playback start together. The shared recording flag links the level poller, the
 * countdown and stopRecording. stopRecording runs on the stop button, on playback completion, on
 * recorder errors or when any activity of the application pauses, and it releases the recorder and
 * restores the player's components.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.RecordingState;
import com.galvera.Galvera.view.videoplayer.controls.DraggableOverlayView;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneOverlayLayer;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;

@SuppressLint("NewApi")
public final class MicrophoneEditorView extends DraggableOverlayView implements Application.ActivityLifecycleCallbacks, PlayerMarker {
   /**
    * Created in createRecorder, then released and set to null in stopRecording; null means no
    * recorder is held.
    */
   MediaRecorder recorder = null;
   private Activity activity = null;
   private Application application = null;
   private RelativeLayout container;
   /**
    * Read once at construction; when it is null, createRecorder does nothing and recorder stays
    * null.
    */
   private EditSession mediaStateController = SessionManager.getCurrentSession();
   private ClipDrawable vuMeterLevel = null;
   private Handler handler;
   View stopButton;
   private View vuMeters;
   /**
    * levelUpdater reposts itself only while this is true, and the countdown's onFinish starts
    * recording only if it is still true.
    */
   private boolean recording = false;
   /**
    * When true the player's volume is left as it is during recording; otherwise the player is
    * muted once the countdown ends.
    */
   boolean trimmed = false;
   private RelativeLayout editorLayout = null;
   // Polls the recorder's amplitude every 100 ms to drive the VU meter
   private Runnable levelUpdater = new Runnable() {
      @Override
      public final void run() {
         // Once stopRecording clears the flag, the runnable is not posted again, which ends the
         // polling loop.
         if(MicrophoneEditorView.this.recording) {
            int amp = MicrophoneEditorView.this.recorder.getMaxAmplitude();
            MicrophoneEditorView.this.vuMeterLevel.setLevel(amp);
            MicrophoneEditorView.this.handler.postDelayed(this, 100L);
         }

      }
   };

   public MicrophoneEditorView(Context context, Boolean trimmed) {
      super(context);
      this.trimmed = trimmed.booleanValue();
      this.container = new RelativeLayout(context);
   }

   @Override
   public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration overrides) {
      super.onConfigurationChanged(player, overrides);
      PlayerComponent panel = player.getComponent("editorbuttons");
      if(panel != null && panel.getView() != null) {
         // Relies on the container already having RelativeLayout params, which onPlayerAttached
         // sets; this anchors it below the editor buttons panel.
         RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
         layoutParams.addRule(RelativeLayout.BELOW, panel.getView().getId());
         new StringBuilder("ID: ").append(panel.getView().getId()).append(" X:").append(panel.getView().getWidth()).append(", Y:").append(panel.getView().getHeight());
         this.container.invalidate();
      }

   }

   @Override
   public final void onPlayerAttached(final GalveraGenericVideoPlayerView player) {
      super.onPlayerAttached(player);
      RelativeLayout.LayoutParams container = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      this.container.setLayoutParams(container);
      // Setup runs only if the container already sits in a RelativeLayout parent, and the
      // countdown overlay is added to that same parent.
      final RelativeLayout parentView = (RelativeLayout)this.container.getParent();
      if(parentView != null) {
         // Commentary playback uses the trimmed track types, otherwise the plain ones; the
         // matching pair is cleared before a new recording.
         if(((CommentaryPlayerView)this.playerView).playingCommentary) {
            this.mediaStateController.clearItems(TrackType.MICROPHONE_TRIMMED);
            this.mediaStateController.clearItems(TrackType.CAMERA_TRIMMED);
         } else {
            this.mediaStateController.clearItems(TrackType.MICROPHONE);
            this.mediaStateController.clearItems(TrackType.CAMERA);
         }

         // Registering lifecycle callbacks lets a pause of any activity in the application end the
         // recording through onActivityPaused.
         this.activity = GalveraActivityCallbacks.getForegroundActivity();
         if(this.activity != null) {
            this.application = this.activity.getApplication();
            if(this.application != null) {
               this.application.registerActivityLifecycleCallbacks(this);
            }
         }

         // Reset so that stopRecording reports success only if this recorder stops cleanly.
         RecordingState.setSuccessRecording(false);
         // Rewinds to zero so the commentary lines up with the video from its start.
         this.playerView.pausePlayback();
         this.playerView.seekTo(0);
         PlayerComponent commentaryStart = this.playerView.getComponent("editor-playback-buttons");
         commentaryStart.hide();
         commentaryStart = this.playerView.getComponent("trimmer");
         commentaryStart.hide();
         this.container.removeAllViews();
         this.editorLayout = (RelativeLayout)this.inflate(R.layout.galvera_video_microphone_editor);
         this.container.addView(this.editorLayout);
         this.setDraggedView(this.editorLayout);
         this.setupHitbox();
         this.container.requestLayout();
         this.container.invalidate();
         final RelativeLayout countdown = (RelativeLayout)this.inflate(R.layout.galvera_facecam_countdown);
         parentView.addView(countdown);
         final TextView countDownText = (TextView)parentView.findViewById(R.id.countDown);
         countDownText.setVisibility(View.VISIBLE);
         this.container.bringToFront();
         // Restores the panel position that onTouchUp last saved.
         this.setOrigin(FaceCam.loadPreviewOrigin());
         // The recorder is configured here but is prepared and started only when the countdown
         // finishes.
         this.createRecorder();
         this.recording = true;
         this.vuMeters = this.inflate(R.layout.galvera_editor_vumeters);
         this.editorLayout.addView(this.vuMeters);
         this.attachTouchListeners(this.vuMeters);
         ImageView vuMeters = (ImageView)this.editorLayout.findViewById(R.id.vuMeter);
         this.vuMeterLevel = (ClipDrawable)vuMeters.getDrawable();
         this.handler = new Handler();
         // The first amplitude poll runs after 100 ms, then one runs every 100 ms while recording.
         this.handler.postDelayed(this.levelUpdater, 100L);
         this.recording = true;
         final TrimmedLayer timeLine = (TrimmedLayer)this.playerView.getComponent("facecamtimeline");
         // Counts down before the microphone recording starts
         (new CountDownTimer(4000L, 1000L) {
            private int secondsRemaining = 0;

            public final void onFinish() {
               // Recording was stopped during the countdown, for example by an activity pausing,
               // so only the overlay is removed.
               if(!MicrophoneEditorView.this.recording) {
                  parentView.removeView(countdown);
                  return;
               }

               try {
                  RecordingState.setRecording(true);
                  countDownText.setText((CharSequence)null);
                  parentView.removeView(countdown);
                  if(!MicrophoneEditorView.this.trimmed) {
                     MicrophoneEditorView.this.playerView.setVolume(0.0F, 0.0F);
                  }

                  // The stop button lives in the facecam timeline component; without that
                  // component, recording ends only on completion, pause or error.
                  if(timeLine != null) {
                     MicrophoneEditorView.this.stopButton = timeLine.getView().findViewById(R.id.stopButton);
                     MicrophoneEditorView.this.stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                           MicrophoneEditorView.this.stopRecording();
                        }
                     });
                  }

                  // Any exception from prepare, start or playback ends the session through
                  // stopRecording, which releases the recorder and restores the controls.
                  MicrophoneEditorView.this.recorder.prepare();
                  MicrophoneEditorView.this.recorder.start();
                  MicrophoneEditorView.this.playerView.startPlayback();
               } catch (Exception e) {
                  MicrophoneEditorView.this.stopRecording();
               }

            }

            public final void onTick(long millisUntilFinished) {
               if(countDownText != null && Math.round((float)millisUntilFinished) != this.secondsRemaining) {
                  // Example: 2995 ms remaining gives 2995 / 1000 = 2.995, which the cast turns
                  // into 2, so "2" is shown.
                  this.secondsRemaining = (int)(Math.round((float)millisUntilFinished) / 1000.0F);
                  countDownText.setText(this.secondsRemaining + "");
               }

            }
         }).start();
      }

   }

   @Override
   public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
      new StringBuilder("state changed to: ").append(state.toString());
      // Reaching the end of the video finishes the recording before the superclass handles the new
      // state.
      if(state == PlayerState.COMPLETED) {
         this.stopRecording();
      }

      super.onStateChanged(player, state);
   }

   @Override
   public final String getComponentTag() {
      return "microphone";
   }

   @Override
   public final View getView() {
      return this.container;
   }

   /**
    * This can be reached several times, from the button, completion and a pause; the null checks
    * on recorder and handler mean release and callback removal happen only on the first call.
    */
   final void stopRecording() {
      RecordingState.setRecording(false);
      if(this.application != null) {
         this.application.unregisterActivityLifecycleCallbacks(this);
      }

      if(this.recorder != null) {
         try {
            // MediaRecorder.stop throws when no valid audio was captured; the exception is
            // swallowed and the success flag stays false, so no MicrophoneOverlayLayer is added
            // below.
            this.recorder.stop();
            RecordingState.setSuccessRecording(true);
         } catch (Exception e) {
            ;
         }

         this.recorder.release();
         this.recorder = null;
      }

      this.recording = false;
      RelativeLayout parentView = (RelativeLayout)this.container.getParent();
      if(parentView != null) {
         parentView.removeView(this.vuMeters);
      }

      if(this.handler != null) {
         this.handler.removeCallbacks(this.levelUpdater);
         this.handler = null;
      }

      // Removes the recording overlays and adds a MicrophoneOverlayLayer only after a successful
      // stop. It then re-adds the idle overlay and status view and shows the editor, playback and
      // trimmer controls that were hidden on attach.
      if(this.playerView != null) {
         this.playerView.pausePlayback();
         this.playerView.seekTo(0);
         CommentaryPlayerView view = (CommentaryPlayerView)this.playerView;
         view.removeComponent(view.commentaryOverlay);
         view.removeComponent(view.microphoneCommentaryView);
         if(RecordingState.getSuccessRecoding()) {
            view.viewToAddOnProgress = new MicrophoneOverlayLayer(view.getContext());
            ((GalveraGenericVideoPlayerView)view).addComponent(view.viewToAddOnProgress);
         }

         view.controlBar.addVisibleState(PlayerState.STARTED);
         ((GalveraGenericVideoPlayerView)view).addComponent(view.idleOverlay);
         ((GalveraGenericVideoPlayerView)view).addComponent(view.statusView);
         view.seekTo(1);
         this.playerView.getComponent("editorbuttons").show();
         PlayerComponent playbackControls = this.playerView.getComponent("editor-playback-buttons");
         playbackControls.show();
         playbackControls = this.playerView.getComponent("trimmer");
         playbackControls.show();
      }

   }

   // Padding scales with screen density; the bottom gets five units
   private void setupHitbox() {
      // Example: a density of 2.0 gives a unit of 20 px, so the drag padding is 20, 20, 20, 100
      // and the rest padding is 20 on every side.
      int unit = (int)(10.0F * this.context.getResources().getDisplayMetrics().density);
      this.dragPadding = new Rect(unit, unit, unit, unit * 5);
      this.restPadding = new Rect(unit, unit, unit, unit);
      this.draggedView.setPadding(this.dragPadding.left, this.dragPadding.top, this.dragPadding.right, this.dragPadding.bottom);
   }

   /**
    * A recorder is built only when a session exists; it samples at 44100 Hz and writes to a fresh
    * path for the track type that matches the commentary mode.
    */
   private void createRecorder() {
      if(this.mediaStateController != null) {
         this.recorder = new MediaRecorder();
         this.recorder.setAudioSource(1);
         this.recorder.setOutputFormat(2);
         this.recorder.setAudioEncoder(4);
         this.recorder.setAudioSamplingRate(44100);
         String microphoneTrackPath;
         if(((CommentaryPlayerView)this.playerView).playingCommentary) {
            this.mediaStateController.clearItems(TrackType.MICROPHONE_TRIMMED);
            this.mediaStateController.clearItems(TrackType.CAMERA_TRIMMED);
            microphoneTrackPath = this.mediaStateController.createItemPath(TrackType.MICROPHONE_TRIMMED);
         } else {
            this.mediaStateController.clearItems(TrackType.MICROPHONE);
            this.mediaStateController.clearItems(TrackType.CAMERA);
            microphoneTrackPath = this.mediaStateController.createItemPath(TrackType.MICROPHONE);
         }

         this.recorder.setOutputFile(microphoneTrackPath);
      }

   }

   public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   public final void onActivityStarted(Activity activity) {
   }

   public final void onActivityResumed(Activity activity) {
   }

   /**
    * Any activity of the application pausing ends the recording and releases the microphone.
    */
   public final void onActivityPaused(Activity activity) {
      this.stopRecording();
   }

   public final void onActivityStopped(Activity activity) {
   }

   public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   public final void onActivityDestroyed(Activity activity) {
   }

   @Override
   protected final void onTouchUp(MotionEvent event) {
      super.onTouchUp(event);
      // Saves the panel's position to the session after each drag, so the next attach restores it
      // through loadPreviewOrigin.
      FaceCam.saveOriginToSession(this.faceCamOrigin, this.mediaStateController);
   }
}
