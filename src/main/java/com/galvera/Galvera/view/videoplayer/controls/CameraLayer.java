/*
 * Runs a draggable overlay that records microphone audio into the edit session while the player is
 * shown. When attached to a player whose view already has a RelativeLayout parent, it clears the
 * session's matching microphone and camera tracks. It then inflates the editor and VU meter views,
 * configures a MediaRecorder with an output path taken from the session, posts VU meter updates on
 * a Handler and starts a countdown thread. stopRecording undoes this: it stops and releases the
 * recorder, drops the meter callback and lifecycle registration, rewinds the player and restores
 * the editor's other components. It runs when playback completes or the hosting activity pauses.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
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
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

@SuppressLint("NewApi")
public final class CameraLayer extends DraggableOverlayView implements ActivityLifecycleCallbacks, SessionMarker
{
    /**
     * Created in onPlayerAttached only when a session exists; stopRecording stops, releases and
     * nulls it, so a non-null value means a recorder still awaits release.
     */
    MediaRecorder recorder = null;

    private RelativeLayout layout;

    /**
     * Both are set in onPlayerAttached; application is kept so stopRecording can unregister the
     * lifecycle callbacks registered there.
     */
    private Activity activity = null;
    private Application application = null;
    /**
     * Read once when the layer is constructed, not on each attach; when null, onPlayerAttached
     * skips clearing tracks and creating the recorder, and onTouchUp still passes it along.
     */
    private EditSession trackController = SessionManager.getCurrentSession();

    /**
     * Set in onPlayerAttached from the vuMeter image view; null before the first attach.
     */
    ClipDrawable vuMeterDrawable = null;

    /**
     * Unboxing throws NullPointerException if enabled is null. Field initializers run before this
     * body, so the false default of the field does not overwrite the argument.
     */
    public CameraLayer(Context context, Boolean enabled)
    {
        super(context);
        this.enabled = enabled;
        layout = new RelativeLayout(context);
    }

    /**
     * Created on the attaching thread's looper and nulled in stopRecording; non-null means a VU
     * meter update may still be pending.
     */
    Handler handler;
    View view;
    boolean recording = false;
    boolean enabled = false;
    private RelativeLayout microphoneEditorLayout = null;
    private View vuMetersView;
    /**
     * One runnable instance, so the reference given to postDelayed is the same one removeCallbacks
     * can cancel.
     */
    private Runnable vuMeterUpdater = new VuMeterUpdater(this);

    @Override
    public final void onConfigurationChanged(GalveraGenericVideoPlayerView newPlayerView, Configuration configuration)
    {
        super.onConfigurationChanged(newPlayerView, configuration);

        // keep the layer below the editor buttons
        PlayerComponent editorButtons = newPlayerView.getComponent("editorbuttons");
        // Both checks are needed because the component can exist without a view; the cast below
        // expects the RelativeLayout params that onPlayerAttached installs.
        if (editorButtons != null && editorButtons.getView() != null)
        {
            ((LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.BELOW, editorButtons.getView().getId());
            new StringBuilder("ID: ").append(editorButtons.getView().getId()).append(" X:")
                    .append(editorButtons.getView().getWidth()).append(", Y:")
                    .append(editorButtons.getView().getHeight()).toString();
            layout.invalidate();
        }
    }

    /**
     * Each resource is null-checked and nulled once released, so a second call skips the recorder
     * and handler steps but still resets the player components.
     */
    final void stopRecording()
    {
        // Cleared first so components that query CameraPreviewView.isRecording, such as the
        // playback buttons, already see recording as over while the player is reset below.
        CameraPreviewView.setRecording(false);
        if (application != null)
        {
            // After unregistering, a later activity pause no longer triggers another stop.
            application.unregisterActivityLifecycleCallbacks(this);
        }

        if (recorder != null)
        {
            try
            {
                // MediaRecorder.stop throws when no valid recording was produced; the exception is
                // swallowed, the success flag stays unset, and release still runs.
                recorder.stop();
                CameraPreviewView.setSuccessRecording(true);
            } catch (Exception ex)
            {
            }
            recorder.release();
            recorder = null;
        }

        recording = false;

        RelativeLayout parentLayout = (RelativeLayout) layout
                .getParent();
        if (parentLayout != null)
        {
            parentLayout.removeView(vuMetersView);
        }

        if (handler != null)
        {
            // Cancels the VU meter update posted in onPlayerAttached so the meter stops after
            // recording ends.
            handler.removeCallbacks(vuMeterUpdater);
            handler = null;
        }

        // Rewinds the player and brings back the editor components that onPlayerAttached faded out
        // or hid.
        if (playerView != null)
        {
            playerView.pausePlayback();
            playerView.seekTo(0);
            ((SessionPlayerView) playerView).showCameraLayers();
            playerView.getComponent("editorbuttons").fadeIn();
            playerView.getComponent("editor-playback-buttons").fadeIn();
            playerView.getComponent("trimmer").show();
        }

    }

    public final void onActivityCreated(Activity activity, Bundle bundle) {}

    public final void onActivityStarted(Activity activity) {}

    public final void onActivityResumed(Activity activity) {}

    public final void onActivityPaused(Activity activity)
    {
        // Stops recording when the hosting activity pauses, so the microphone is released when the
        // app leaves the foreground.
        stopRecording();
    }

    public final void onActivityStopped(Activity activity) {}

    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    public final void onActivityDestroyed(Activity activity) {}

    protected final void onTouchUp(MotionEvent ev)
    {
        super.onTouchUp(ev);

        // After a drag ends, stores the overlay's origin in the session captured at construction.
        FaceCam.saveOrigin(faceCamOrigin, trackController);
    }

    @Override
    public final String getComponentTag()
    {
        // Other components find this layer by this tag through getComponent.
        return "microphone";
    }

    @Override
    public final View getView()
    {
        return layout;
    }

    /**
     * Work beyond setting full-size params happens only when the layout already has a parent,
     * which the cast requires to be a RelativeLayout.
     */
    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView newPlayerView)
    {
        super.onPlayerAttached(newPlayerView);

        LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(rlp);

        RelativeLayout parentLayout = (RelativeLayout) layout.getParent();
        if (parentLayout != null)
        {
            if (trackController != null)
            {
                // Trimmed and untrimmed screens keep separate track types; only the microphone and
                // camera pair for the current mode is cleared.
                if (((SessionPlayerView) playerView).isScreenTrimmed())
                {
                    trackController.clearItems(TrackType.MICROPHONE_TRIMMED);
                    trackController.clearItems(TrackType.CAMERA_TRIMMED);
                }
                else
                {
                    trackController.clearItems(TrackType.MICROPHONE);
                    trackController.clearItems(TrackType.CAMERA);
                }
            }

            // register for activity resume/pause, etc.
            activity = GalveraActivityCallbacks.getCurrentActivity();
            // Registering lets onActivityPaused stop recording; stopRecording unregisters again.
            if (activity != null)
            {
                application = activity.getApplication();
                if (application != null)
                {
                    application.registerActivityLifecycleCallbacks(this);
                }
            }

            // reset stuff
            CameraPreviewView.setSuccessRecording(false);
            // Resets the player to the start and hides the playback buttons and trimmer;
            // stopRecording restores them.
            playerView.pausePlayback();
            playerView.seekTo(0);
            playerView.getComponent("editor-playback-buttons").fadeOut();
            playerView.getComponent("trimmer").hide();
            layout.removeAllViews();

            microphoneEditorLayout = (RelativeLayout) inflate(R.layout.galvera_video_microphone_editor);
            layout.addView(microphoneEditorLayout);

            setDraggedView(microphoneEditorLayout);

            // pad the overlay, leaving extra room at the bottom
            int padding = (int) (10.0F * context.getResources().getDisplayMetrics().density);
            dragPadding = new Rect(padding, padding, padding, padding * 5);
            restPadding = new Rect(padding, padding, padding, padding);
            // The dragged view starts out with the larger drag padding.
            draggedView.setPadding(dragPadding.left, dragPadding.top, dragPadding.right, dragPadding.bottom);

            layout.requestLayout();
            layout.invalidate();

            // -- add countdown layout
            // Add the countdown layout after resetting the layout
            RelativeLayout countdownLayout = (RelativeLayout) inflate(R.layout.galvera_facecam_countdown);
            // The countdown goes into the parent rather than into layout, so later removeAllViews
            // calls on layout leave it alone; bringToFront then puts the overlay back above it.
            parentLayout.addView(countdownLayout);
            final TextView countDown = (TextView) parentLayout.findViewById(R.id.countDown);
            countDown.setVisibility(View.VISIBLE);

            layout.bringToFront();

            // move to initial position
            setOrigin(FaceCam.loadPreviewOrigin());

            // prepare the audio recorder
            if (trackController != null)
            {
                // The setters run in the order MediaRecorder requires: audio source, then output
                // format, then encoder and output file. This method never calls prepare or start.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                recorder.setAudioSamplingRate(44100);
                String outputFile;
                // The output path is created for the microphone track type that matches the trim
                // mode, after that track and its camera counterpart are cleared.
                if (((SessionPlayerView) playerView).isScreenTrimmed())
                {
                    trackController.clearItems(TrackType.MICROPHONE_TRIMMED);
                    trackController.clearItems(TrackType.CAMERA_TRIMMED);
                    outputFile = trackController.createItemPath(TrackType.MICROPHONE_TRIMMED);
                }
                else
                {
                    trackController.clearItems(TrackType.MICROPHONE);
                    trackController.clearItems(TrackType.CAMERA);
                    outputFile = trackController.createItemPath(TrackType.MICROPHONE);
                }
                recorder.setOutputFile(outputFile);
            }

            // show the vu meters and start updating them
            recording = true;
            vuMetersView = inflate(R.layout.galvera_editor_vumeters);
            microphoneEditorLayout.addView(vuMetersView);
            attachTouchListeners(vuMetersView);
            vuMeterDrawable = (ClipDrawable) ((ImageView) microphoneEditorLayout.findViewById(R.id.vuMeter)).getDrawable();
            // new Handler() binds to the calling thread's looper; the first VU meter update runs
            // after 100 ms.
            handler = new Handler();
            handler.postDelayed(vuMeterUpdater, 100L);
            recording = true;

            // The cast expects the facecamtimeline component to be a TrimmedLayer; if that
            // component is missing, null is passed to the countdown.
            TrimmedLayer trimmedLayer = (TrimmedLayer)playerView.getComponent("facecamtimeline");

            // start the countdown
            new CountdownThread(this, countDown, parentLayout, countdownLayout, trimmedLayer).start();
        }
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
    {
        new StringBuilder("state changed to: ").append(state.toString()).toString();

        // When playback reaches the end, the recording finishes; stopRecording runs before the
        // superclass handles the state.
        if (state == PlayerState.COMPLETED)
        {
            stopRecording();
        }

        super.onStateChanged(player, state);
    }
}
