/*
 * Records a front-camera clip into the current edit session while the video plays underneath, and
 * shows a draggable preview of it. Attaching to a player opens the camera, clears the session's
 * earlier camera and microphone items, locks the screen rotation, sizes the preview and starts a
 * FaceCamCountdown. The static prepareRecorder unlocks the camera and sets up a MediaRecorder
 * whose output path comes from the session. stopRecording undoes all of this in order. It runs
 * when playback completes or when any activity of the application pauses. The camera and output
 * path are static, so every instance and the static method share them.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.facecam.CameraUtil;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

/**
 * Control layer that previews the camera and records a face camera clip over the video
 */
@SuppressLint("NewApi")
public final class ScreenLayer extends DraggableOverlayView implements Application.ActivityLifecycleCallbacks, SessionMarker {
    private RelativeLayout container;
    private RelativeLayout videoEditorLayout;
    private CameraPreviewView camPreview;
    /**
     * -1 means no display orientation has been applied yet, so the first setOrientationFix always
     * applies one, since its results are in 0..359.
     */
    private int cameraOrientation = -1;
    /**
     * Degrees given to the recorder as its orientation hint; it stays -1 when no activity was
     * found at attach time.
     */
    int recordingOrientation = -1;
    View overlayView;
    private int editorWidth;
    private int editorHeight;
    private Activity activity = null;
    private Application application = null;
    /**
     * Static so the static prepareRecorder can reach it; stopRecording releases it and sets it
     * back to null.
     */
    static Camera camera = null;
    private Camera.Size previewSize = null;
    Camera.Size recordSize = null;
    private Camera.CameraInfo cameraInfo;
    MediaRecorder recorder;
    /**
     * Path of the clip file set up by the latest prepareRecorder call.
     */
    static String outputPath = null;
    EditSession session = null;
    boolean audioEnabled = false;

    /**
     * The boxed flag is unboxed at once, so a null argument throws NullPointerException.
     */
    public ScreenLayer(Context context, Boolean audioEnabled) {
        super(context);

        container = new RelativeLayout(context);
        this.audioEnabled = audioEnabled.booleanValue();
        session = SessionManager.getCurrentSession();
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        super.onPlayerAttached(player);

        RelativeLayout.LayoutParams fullSize = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        container.setLayoutParams(fullSize);

        ScreenLayer screen = this;
        // The container has a parent only once the player has added it to its layout; without one,
        // no camera is opened and the layer stays empty.
        RelativeLayout parent = (RelativeLayout) container.getParent();

        if (parent != null) {
            screen.cameraInfo = new Camera.CameraInfo();
            // A null result, meaning no front camera could be opened, skips the whole setup below.
            camera = CameraUtil.openFrontCamera(screen.cameraInfo);

            if (camera != null) {
                ScreenLayer videoEditor = screen;

                if (videoEditor.session != null) {
                    // Trimmed and untrimmed screens keep separate camera and microphone tracks;
                    // only the pair in use is cleared, and prepareRecorder clears the same pair
                    // again.
                    if (((SessionPlayerView) this.playerView).isScreenTrimmed()) {
                        videoEditor.session.clearItems(TrackType.MICROPHONE_TRIMMED);
                        videoEditor.session.clearItems(TrackType.CAMERA_TRIMMED);
                    } else {
                        videoEditor.session.clearItems(TrackType.MICROPHONE);
                        videoEditor.session.clearItems(TrackType.CAMERA);
                    }
                }

                screen.activity = GalveraActivityCallbacks.getCurrentActivity();

                if (screen.activity != null) {
                    screen.application = screen.activity.getApplication();

                    if (screen.application != null) {
                        // Registered on the application, so a pause of any activity calls
                        // stopRecording; stopRecording unregisters it again.
                        screen.application.registerActivityLifecycleCallbacks(screen);
                    }
                }

                // Reset here and set true only when recorder.stop succeeds in stopRecording.
                CameraPreviewView.setSuccessRecording(false);

                // Pausing and rewinding to 0 makes the clip line up with the start of the video.
                screen.playerView.pausePlayback();
                screen.playerView.seekTo(0);
                screen.playerView.getComponent("editor-playback-buttons").show();
                screen.playerView.getComponent("trimmer").show();

                screen.container.removeAllViews();

                RelativeLayout editorLayout = (RelativeLayout) screen.inflate(R.layout.galvera_video_facecam_editor);

                screen.container.addView(editorLayout);

                screen.setDraggedView(editorLayout);

                // Ten density units in pixels, truncated; for example a density of 2.75 gives 27
                // px.
                int dpToPxMultiplier = (int) (10.0F * screen.context.getResources().getDisplayMetrics().density);

                // While dragging, the bottom padding is five units, for example 27 × 5 = 135 px,
                // while the rest padding is one unit on every side.
                screen.dragPadding = new Rect(dpToPxMultiplier, dpToPxMultiplier, dpToPxMultiplier, dpToPxMultiplier * 5);
                screen.restPadding = new Rect(dpToPxMultiplier, dpToPxMultiplier, dpToPxMultiplier, dpToPxMultiplier);

                screen.draggedView.setPadding(screen.dragPadding.left, screen.dragPadding.top, screen.dragPadding.right, screen.dragPadding.bottom);

                screen.container.requestLayout();
                screen.container.invalidate();

                // The same helper picks two sizes: the flag true gives the on-screen preview size,
                // and false gives the size the recorder writes.
                screen.previewSize = CameraUtil.pickPreviewSize(camera, true);
                screen.recordSize = CameraUtil.pickPreviewSize(camera, false);

                if (screen.activity != null) {
                    screen.setOrientationFix(screen.activity, cameraInfo, camera);
                }

                // The parameters are read after the orientation fix, so they already carry the
                // rotation it set.
                Camera.Parameters params = camera.getParameters();

                params.setPreviewSize(screen.previewSize.width, screen.previewSize.height);

                // The preview is built once per attach cycle; stopRecording clears it, so a later
                // attach builds a new one.
                if (screen.camPreview == null) {
                    screen.camPreview = new CameraPreviewView(screen.context, camera, params);
                    screen.camPreview.setZOrderMediaOverlay(true);
                    screen.attachTouchListeners(screen.camPreview);
                }

                screen.videoEditorLayout = (RelativeLayout) screen.container.findViewById(R.id.galveraFaceCamVideoEditor);

                screen.videoEditorLayout.addView(screen.camPreview);

                ViewGroup.LayoutParams editorLayoutParams = screen.videoEditorLayout.getLayoutParams();

                screen.editorWidth = editorLayoutParams.width;
                screen.editorHeight = editorLayoutParams.height;

                // The preview aspect ratio scales only one side of the layout size: height in
                // landscape, width otherwise. For example, a width of 200 with a ratio of 0.75
                // becomes 150.
                boolean landscape = screen.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                float ratio = FaceCam.getAspectRatio(screen.previewSize.width, screen.previewSize.height, false);

                if (landscape) {
                    screen.editorHeight = (int) ((float) screen.editorHeight * ratio);
                } else {
                    screen.editorWidth = (int) ((float) screen.editorWidth * ratio);
                }

                editorLayoutParams.height = screen.editorHeight;
                editorLayoutParams.width = screen.editorWidth;

                screen.videoEditorLayout.setLayoutParams(editorLayoutParams);

                // Restores the preview position that onTouchUp saves after each drag.
                screen.setOrigin(FaceCam.loadPreviewOrigin());

                RelativeLayout countdownLayout = (RelativeLayout) screen.inflate(R.layout.galvera_facecam_countdown);

                // The countdown goes into the parent beside the container, and the container is
                // brought to the front afterwards so the preview stays above it.
                parent.addView(countdownLayout);

                TextView countdown = (TextView) countdownLayout.findViewById(R.id.countDown);

                countdown.setVisibility(View.VISIBLE);

                screen.container.bringToFront();

                TrimmedLayer timeline = (TrimmedLayer) screen.playerView.getComponent("facecamtimeline");

                // The countdown gets the layer, the label, the parent, its own layout and the
                // facecam timeline.
                new FaceCamCountdown(screen, countdown, parent, countdownLayout, timeline).start();
            }
        }
    }

    // Locks the activity to its current rotation and turns the camera preview and recording to match it
    private void setOrientationFix(Activity activity, Camera.CameraInfo info, Camera camera) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // For example, a display turned to ROTATION_90 gives 90 degrees and locks the activity to
        // landscape until stopRecording unlocks it.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }

        int recordDegrees;
        int displayDegrees;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera with orientation 270 and the display at 0 degrees: record = 270
            // and display = (360 - 270) % 360 = 90.
            recordDegrees = (info.orientation + degrees) % 360;
            // Front camera preview is mirrored
            displayDegrees = (360 - recordDegrees) % 360;
        } else {
            // Adding 360 keeps the result non-negative; for example, orientation 90 with the
            // display at 180 gives (90 - 180 + 360) % 360 = 270.
            recordDegrees = displayDegrees = (info.orientation - degrees + 360) % 360;
        }

        // The camera is changed only when the angle differs from the last one applied.
        if (cameraOrientation != displayDegrees) {
            camera.setDisplayOrientation(displayDegrees);

            Camera.Parameters parameters = camera.getParameters();

            parameters.setRotation(displayDegrees);
            camera.setParameters(parameters);

            cameraOrientation = displayDegrees;
        }

        // The recorder gets the unmirrored angle through setOrientationHint, while the preview
        // uses displayDegrees.
        recordingOrientation = recordDegrees;
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        super.onStateChanged(player, state);

        // Reaching the end of the video ends the recording.
        if (state == PlayerState.COMPLETED) {
            stopRecording();
        }
    }

    @Override
    public final String getComponentTag() {
        return "facecam";
    }

    @Override
    public final View getView() {
        return container;
    }

    /**
     * Teardown runs in a fixed order: recorder, preview, camera, rotation lock, then player
     * controls. A second call finds the recorder, camera and preview already null and skips them,
     * but still repeats the unregister and the player steps.
     */
    public final void stopRecording() {
        CameraPreviewView.setRecording(false);

        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }

        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
                // the success flag then stays false.
                recorder.stop();

                CameraPreviewView.setSuccessRecording(true);
            } catch (RuntimeException ignored) {
            }

            // Release runs whether or not stop succeeded, so the recorder is always freed.
            recorder.release();

            recorder = null;
        }

        if (videoEditorLayout != null) {
            videoEditorLayout.removeView(camPreview);
            videoEditorLayout = null;
        }

        camPreview = null;

        if (camera != null) {
            try {
                // The camera was unlocked for the recorder, so it is locked back before stopping
                // the preview and releasing it. Each step is caught on its own so that one failure
                // does not skip the rest.
                camera.lock();
            } catch (Exception ignored) {
            }

            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            try {
                camera.release();
            } catch (Exception ignored) {
            }

            camera = null;
        }

        if (activity != null) {
            // Lifts the rotation lock set in setOrientationFix.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (playerView != null) {
            playerView.pausePlayback();
            playerView.seekTo(0);
            ((SessionPlayerView) this.playerView).showScreenLayers();
            playerView.getComponent("editorbuttons").hide();
            playerView.getComponent("editor-playback-buttons").hide();
            playerView.getComponent("trimmer").hide();
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public final void onActivityStarted(Activity activity) {}

    @Override
    public final void onActivityResumed(Activity activity) {}

    @Override
    public final void onActivityPaused(Activity activity) {
        // Leaving the screen stops the recording and frees the camera for other apps.
        stopRecording();
    }

    @Override
    public final void onActivityStopped(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {}

    @Override
    protected final void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);

        // Stores the position where the drag ended; onPlayerAttached reads it back through
        // loadPreviewOrigin.
        FaceCam.saveOrigin(this.faceCamOrigin, session);
    }

    // Unlocks the camera and sets up the recorder that writes the camera clip into the session
    static void prepareRecorder(ScreenLayer screen) {
        if (camera != null && screen.session != null) {
            // Android requires Camera.unlock before MediaRecorder.setCamera so that the recorder
            // can use the camera.
            camera.unlock();

            screen.recorder = new MediaRecorder();
            screen.recorder.setCamera(camera);
            // MediaRecorder needs this order: the sources first, then the output format, then the
            // size and the encoders, then the output file.
            screen.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            screen.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            screen.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            screen.recorder.setVideoSize(screen.recordSize.width, screen.recordSize.height);
            screen.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            screen.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            screen.recorder.setAudioSamplingRate(44100);
            screen.recorder.setOrientationHint(screen.recordingOrientation);

            // Old items of the track pair in use are cleared before a new camera item path is
            // made. The recorder is left configured but is not prepared or started here.
            if (((SessionPlayerView) screen.playerView).isScreenTrimmed()) {
                screen.session.clearItems(TrackType.MICROPHONE_TRIMMED);
                screen.session.clearItems(TrackType.CAMERA_TRIMMED);
                outputPath = screen.session.createItemPath(TrackType.CAMERA_TRIMMED);
            } else {
                screen.session.clearItems(TrackType.MICROPHONE);
                screen.session.clearItems(TrackType.CAMERA);
                outputPath = screen.session.createItemPath(TrackType.CAMERA);
            }

            screen.recorder.setOutputFile(outputPath);
        }
    }
}
