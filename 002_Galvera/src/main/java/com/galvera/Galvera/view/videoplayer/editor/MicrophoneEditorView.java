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
import com.galvera.Galvera.communication.GalveraActivityTracker;
import com.galvera.Galvera.media.session.EditSession;
import com.galvera.Galvera.media.session.SessionManager;
import com.galvera.Galvera.media.session.TrackType;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.RecordingState;

/**
 * Overlay that records microphone commentary over the video after a four-second countdown, drives
 * a VU meter while recording, and restores the editor controls when recording ends.
 */
@SuppressLint("NewApi")
public final class MicrophoneEditorView extends CornerOverlay implements Application.ActivityLifecycleCallbacks, PlayerMarker {
   MediaRecorder recorder = null;
   private Activity activity = null;
   private Application application = null;
   private RelativeLayout container;
   private EditSession mediaStateController = SessionManager.getSession();
   private ClipDrawable vuMeterLevel = null;
   private Handler handler;
   View stopButton;
   private View vuMeters;
   private boolean recording = false;
   boolean trimmed = false;
   private RelativeLayout editorLayout = null;
   // Polls the recorder's amplitude every 100 ms to drive the VU meter
   private Runnable levelUpdater = new Runnable() {
      @Override
      public final void run() {
         if(MicrophoneEditorView.this.recording) {
            int amp = MicrophoneEditorView.this.recorder.getMaxAmplitude();
            MicrophoneEditorView.this.vuMeterLevel.setLevel(amp);
            MicrophoneEditorView.this.handler.postDelayed(this, 100L);
         }

      }
   };

   /**
    * Trimmed is unboxed right away, so a null argument throws here.
    */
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
         RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
         // Rule 3 is RelativeLayout.BELOW, so the overlay sits under the editor button panel.
         layoutParams.addRule(3, panel.getView().getId());
         new StringBuilder("ID: ").append(panel.getView().getId()).append(" X:").append(panel.getView().getWidth()).append(", Y:").append(panel.getView().getHeight());
         this.container.invalidate();
      }

   }

   @Override
   public final void onViewAttached(final GalveraGenericVideoPlayerView player) {
      super.onViewAttached(player);
      RelativeLayout.LayoutParams container = new RelativeLayout.LayoutParams(-1, -1);
      this.container.setLayoutParams(container);
      final RelativeLayout parentView = (RelativeLayout)this.container.getParent();
      // Setup only runs once the container has a parent, because the countdown view is added to
      // that parent.
      if(parentView != null) {
         // Assumes the player is a CommentaryPlayerView; with any other player this cast throws.
         if(((CommentaryPlayerView)this.player).playingCommentary) {
            this.mediaStateController.selectTrack(TrackType.MICROPHONE_TRIMMED);
            this.mediaStateController.selectTrack(TrackType.CAMERA_TRIMMED);
         } else {
            this.mediaStateController.selectTrack(TrackType.MICROPHONE);
            this.mediaStateController.selectTrack(TrackType.CAMERA);
         }

         this.activity = GalveraActivityTracker.getForegroundActivity();
         if(this.activity != null) {
            this.application = this.activity.getApplication();
            if(this.application != null) {
               // Registering here lets a paused activity stop the recording, and stopRecording
               // unregisters it again.
               this.application.registerActivityLifecycleCallbacks(this);
            }
         }

         // Cleared first, so a stop before the recorder finishes cleanly reports no successful
         // take.
         RecordingState.setSuccessRecording(false);
         this.player.pause();
         this.player.seekTo(0);
         PlayerComponent commentaryStart = this.player.getComponent("editor-playback-buttons");
         // Playback buttons are hidden and the trimmer is deactivated while recording;
         // stopRecording shows and reactivates them.
         commentaryStart.hide();
         commentaryStart = this.player.getComponent("trimmer");
         commentaryStart.deactivate();
         this.container.removeAllViews();
         this.editorLayout = (RelativeLayout)this.inflate(R.layout.galvera_video_microphone_editor);
         this.container.addView(this.editorLayout);
         this.initLayout(this.editorLayout);
         this.setupHitbox();
         this.container.requestLayout();
         this.container.invalidate();
         final RelativeLayout countdown = (RelativeLayout)this.inflate(R.layout.galvera_facecam_countdown);
         parentView.addView(countdown);
         final TextView countDownText = (TextView)parentView.findViewById(R.id.countDown);
         countDownText.setVisibility(0);
         this.container.bringToFront();
         this.applyOrigin(FaceCam.loadPreviewOrigin());
         this.createRecorder();
         // Set before the first level poll, so the updater runs from the start even though the
         // recorder has not started yet.
         this.recording = true;
         this.vuMeters = this.inflate(R.layout.galvera_editor_vumeters);
         this.editorLayout.addView(this.vuMeters);
         this.initChild(this.vuMeters);
         ImageView vuMeters = (ImageView)this.editorLayout.findViewById(R.id.vuMeter);
         this.vuMeterLevel = (ClipDrawable)vuMeters.getDrawable();
         this.handler = new Handler();
         this.handler.postDelayed(this.levelUpdater, 100L);
         this.recording = true;
         final FacecamTimeline timeLine = (FacecamTimeline)this.player.getComponent("facecamtimeline");
         // Counts down before the microphone recording starts
         (new CountDownTimer(4000L, 1000L) {
            private int secondsRemaining = 0;

            public final void onFinish() {
               // Any failure here, such as prepare or start throwing, stops the recording so the
               // editor controls come back.
               try {
                  RecordingState.setRecording(true);
                  countDownText.setText((CharSequence)null);
                  parentView.removeView(countdown);
                  // Untrimmed playback is muted so the video's sound is not picked up by the
                  // microphone.
                  if(!MicrophoneEditorView.this.trimmed) {
                     MicrophoneEditorView.this.player.setVolume(0.0F, 0.0F);
                  }

                  if(timeLine != null) {
                     MicrophoneEditorView.this.stopButton = timeLine.rootView.findViewById(R.id.stopButton);
                     MicrophoneEditorView.this.stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                           MicrophoneEditorView.this.stopRecording();
                        }
                     });
                  }

                  // Prepare and start come only after the countdown, so the countdown itself is
                  // not recorded.
                  MicrophoneEditorView.this.recorder.prepare();
                  MicrophoneEditorView.this.recorder.start();
                  MicrophoneEditorView.this.player.play();
               } catch (Exception e) {
                  MicrophoneEditorView.this.stopRecording();
               }

            }

            public final void onTick(long millisUntilFinished) {
               // Compares raw milliseconds against seconds, so this nearly always differs; the
               // text is still set to the whole seconds left, for example 2999 ms gives 2.
               if(countDownText != null && Math.round((float)millisUntilFinished) != this.secondsRemaining) {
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
      // When the video reaches its end, the recording stops too.
      if(state == PlayerState.COMPLETED) {
         this.stopRecording();
      }

      super.onStateChanged(player, state);
   }

   @Override
   public final String getName() {
      return "microphone";
   }

   @Override
   public final View getView() {
      return this.container;
   }

   /**
    * Can run more than once (stop button, completion, activity pause, failed start); the null
    * checks keep repeat calls from touching a released recorder or a cleared handler.
    */
   final void stopRecording() {
      RecordingState.setRecording(false);
      if(this.application != null) {
         this.application.unregisterActivityLifecycleCallbacks(this);
      }

      if(this.recorder != null) {
         try {
            // MediaRecorder.stop throws if no valid data was recorded; in that case success stays
            // false, but the recorder is still released.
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

      if(this.player != null) {
         this.player.pause();
         this.player.seekTo(0);
         CommentaryPlayerView view = (CommentaryPlayerView)this.player;
         view.updateCommentaryView(view.commentaryOverlay);
         view.updateCommentaryView(view.microphoneCommentaryView);
         // The overlay view is added only when the take succeeded.
         if(RecordingState.getSuccessRecoding()) {
            view.overlayView = new OverlayView(view.getContext());
            ((GalveraGenericVideoPlayerView)view).addComponent(view.overlayView);
         }

         view.controlBar.setState(PlayerState.STARTED);
         ((GalveraGenericVideoPlayerView)view).addComponent(view.idleOverlay);
         ((GalveraGenericVideoPlayerView)view).addComponent(view.statusView);
         // Seeks to 1 rather than 0 after the earlier seekTo(0).
         view.seekTo(1);
         this.player.getComponent("editorbuttons").show();
         PlayerComponent playbackControls = this.player.getComponent("editor-playback-buttons");
         playbackControls.show();
         playbackControls = this.player.getComponent("trimmer");
         playbackControls.activate();
      }

   }

   // Padding scales with screen density; the bottom gets five units
   private void setupHitbox() {
      int unit = (int)(10.0F * this.context.getResources().getDisplayMetrics().density);
      this.padding = new Rect(unit, unit, unit, unit * 5);
      this.margin = new Rect(unit, unit, unit, unit);
      this.contentView.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
   }

   /**
    * Audio source 1 is the microphone, output format 2 is MPEG-4, and encoder 4 is HE-AAC, at 44.1
    * kHz; if there is no session, no recorder is created.
    */
   private void createRecorder() {
      if(this.mediaStateController != null) {
         this.recorder = new MediaRecorder();
         this.recorder.setAudioSource(1);
         this.recorder.setOutputFormat(2);
         this.recorder.setAudioEncoder(4);
         this.recorder.setAudioSamplingRate(44100);
         String microphoneTrackPath;
         if(((CommentaryPlayerView)this.player).playingCommentary) {
            this.mediaStateController.selectTrack(TrackType.MICROPHONE_TRIMMED);
            this.mediaStateController.selectTrack(TrackType.CAMERA_TRIMMED);
            microphoneTrackPath = this.mediaStateController.getTrackPath(TrackType.MICROPHONE_TRIMMED);
         } else {
            this.mediaStateController.selectTrack(TrackType.MICROPHONE);
            this.mediaStateController.selectTrack(TrackType.CAMERA);
            microphoneTrackPath = this.mediaStateController.getTrackPath(TrackType.MICROPHONE);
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
   protected final void onTouch(MotionEvent event) {
      // Any drag that moves the preview saves its new origin to the session.
      super.onTouch(event);
      FaceCam.saveOriginToSession(this.origin, this.mediaStateController);
   }
}
