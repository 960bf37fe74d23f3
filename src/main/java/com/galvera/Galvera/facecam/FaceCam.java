/*
 * Runs the front camera as a live preview into a texture supplied through GalveraNativeBridge, and
 * records camera video with audio, or microphone audio alone, into the current EditSession with
 * MediaRecorder. start posts startSession to the UI thread. startSession needs ready to be true,
 * picks activeRecordMode, opens the camera, binds a SurfaceTexture to the native texture id and
 * starts the preview; only then are sessionActive set and the native side told.
 * updateCameraTexture latches the newest frame, and updatePreviewMatrix publishes the transform
 * matrix, aspect ratio and portrait flag. startRecording and stopRecording act only inside an
 * active session, and stop or an activity pause go through endSession, which stops the recorder
 * before the camera.
 */
package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.RecordMode;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the frame listener so the SurfaceTexture created in startSession reports each new
 * camera frame back to this object.
 */
@TargetApi(14)
public final class FaceCam implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Filled by CameraUtil.openFrontCamera; setCameraDisplayOrientation reads its facing and
     * sensor orientation.
     */
    private Camera.CameraInfo cameraInfo = null;
    /**
     * True once the preview is running, or at once when the camera is disabled. Most public
     * methods return early without it, and endSession clears it first so a second call does
     * nothing.
     */
    private boolean sessionActive = false;

    /**
     * Non-null only from startRecording until stopRecorder or a failed start releases it.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Path from the session's createItemPath; stopRecorder deletes this file when
     * MediaRecorder.stop throws.
     */
    private String outputFile;
    /**
     * Cleared by stopRecording before the recorder is torn down, so getAudioLevelDb stops reading
     * the recorder at once.
     */
    private boolean recording = false;

    /**
     * startSession returns silently until this is true; the constructor clears it.
     */
    boolean ready = false;
    /**
     * When false, getAudioLevelDb returns the -100 sentinel.
     */
    private boolean audioMetering = false;
    /**
     * The requested mode; startSession narrows it into activeRecordMode according to permissions
     * and hardware.
     */
    private RecordMode recordMode = RecordMode.RECORD_VIDEO;
    /**
     * Fixed for each session; PASS_THROUGH makes startRecording a no-op.
     */
    private RecordMode activeRecordMode;
    /**
     * When true, sessions open no camera and recording is audio only.
     */
    private boolean cameraDisabled = false;

    /**
     * Captured in startSession and kept across a pause, so onActivityResume can check that the
     * activity is the same instance; only stop clears it.
     */
    private Activity activity = null;
    /**
     * Static, so it is shared by every FaceCam instance; a pause sets it only when a session was
     * actually running.
     */
    private static boolean pausedForActivity = false;

    /**
     * Unmirrored rotation handed to MediaRecorder.setOrientationHint.
     */
    private int recordOrientationHint;
    /**
     * Rotation passed to Camera.setDisplayOrientation, mirrored for the front camera.
     */
    private int displayOrientation;

    /**
     * The session whose metadata last received the preview corner. startRecording therefore writes
     * the corner once per session, and setPreviewOrigin can update it during a recording.
     */
    private EditSession lastSession = null;

    /**
     * camera and surfaceTexture are declared further down among the methods, but they are reset
     * here with the rest.
     */
    public FaceCam()
    {
        camera = null;
        cameraInfo = null;
        surfaceTexture = null;
        sessionActive = false;
        mediaRecorder = null;
        recording = false;
        ready = false;
        recordMode = RecordMode.RECORD_VIDEO;
        cameraDisabled = false;
    }

    /**
     * Returns once stopSession has cleared surfaceTexture, so frames that arrive after teardown
     * are not reported; the frame itself is latched by updateCameraTexture.
     */
    @Override
    public final void onFrameAvailable(SurfaceTexture surface_texture)
    {
        if(surfaceTexture == null)
            return;

        boolean jobs = false;
        boolean useHelper = true;
        String method = "faceCamTextureReady";
        GalveraNativeBridge.callStaticVoidMethod(jobs, useHelper, method);
    }

    /**
     * Always defers to the UI thread through FaceCamStartRunnable.
     */
    public final void start()
    {
        boolean useThread = true;
        startSession(useThread);
    }

    /**
     * With useThread false, as onActivityResume passes, the session starts on the calling thread.
     */
    private void startSession(boolean useThread)
    {
        if(useThread)
        {
            Runnable job = new FaceCamStartRunnable(this);
            GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(job);
        }
        else
            startSession();
    }

    /**
     * Package-private so FaceCamStartRunnable can call it; returns early when a session already
     * runs or ready is false.
     */
    final void startSession()
    {
        boolean jobs;

        if(sessionActive)
            return;

        if(!ready)
            return;

        activity = GalveraActivityCallbacks.getCurrentActivity();


        // Example: RECORD_VIDEO requested with the camera enabled but no camera permission makes
        // canRecordVideo false. With microphone permission the mode becomes RECORD_AUDIO, and
        // without it PASS_THROUGH; a PASS_THROUGH request always stays PASS_THROUGH.
        activeRecordMode = RecordMode.PASS_THROUGH;
        if(!cameraDisabled && recordMode == RecordMode.RECORD_VIDEO && FaceCam.canRecordVideo())
            activeRecordMode = RecordMode.RECORD_VIDEO;
        else if(recordMode != RecordMode.PASS_THROUGH && FaceCam.canRecordAudio())
            activeRecordMode = RecordMode.RECORD_AUDIO;

        // A disabled camera still yields an active session, with no texture requested and no
        // camera opened.
        if(cameraDisabled)
        {
            sessionActive = true;
        }
        else
        {
            jobs = false;
            String method = "faceCamGetTextureId";

            // A non-positive id means no texture exists; the session then stays inactive and no
            // start notification is sent.
            final int textureId = GalveraNativeBridge.callStaticIntMethod(jobs, method);
            if(textureId > 0)
            {
                new StringBuilder("Galvera Live FaceCam texture created with id ").append(textureId).toString();

                cameraInfo = new Camera.CameraInfo();
                // A null result means no front camera could be opened, and the preview setup below
                // is skipped.
                camera = CameraUtil.openFrontCamera(cameraInfo);

                if(camera != null)
                {
                    try
                    {
                        final Camera.Parameters parameters = camera.getParameters();

                        // The preview size is picked with true and the recording size with false;
                        // videoSize is later passed to MediaRecorder.setVideoSize.
                        final Camera.Size useThisPreviewSize = CameraUtil.pickPreviewSize(camera, true);
                        videoSize = CameraUtil.pickPreviewSize(camera, false);

                        parameters.setPreviewSize(useThisPreviewSize.width, useThisPreviewSize.height);
                        camera.setParameters(parameters);

                        if(activity != null)
                        {
                            setCameraDisplayOrientation(activity, cameraInfo, camera);
                        }

                        // The SurfaceTexture wraps the native texture id. stopSession nulls it, so
                        // every new session builds a fresh one.
                        if(surfaceTexture == null)
                        {
                            surfaceTexture = new SurfaceTexture(textureId);
                            surfaceTexture.setOnFrameAvailableListener(this);
                        }
                    }
                    catch(Exception e)
                    {
                        new StringBuilder("Galvera Live FaceCam failed to create surface: ").append(e.getLocalizedMessage()).toString();
                        // Releasing here leaves camera null, so the preview step is skipped and
                        // the session stays inactive.
                        camera.release();
                        camera = null;
                    }
                }

                // sessionActive is set only after startPreview succeeds; an IOException releases
                // the camera and leaves the session inactive.
                if(camera != null && surfaceTexture != null)
                {
                    try
                    {
                        camera.setPreviewTexture(surfaceTexture);
                        camera.startPreview();
                        sessionActive = true;
                    } catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                        camera.release();
                        camera = null;
                    }
                }
            }
        }

        if(sessionActive)
        {
            // The native side is told first, then SessionStartedNotifier is posted to the UI
            // thread.
            jobs = false;
            boolean useHelper = true;
            String method = "faceCamStartSession";
            GalveraNativeBridge.callStaticVoidMethod(jobs, useHelper, method);

            Runnable job = new SessionStartedNotifier(this);
            GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(job);
        }
    }

    // Matches the camera preview to the screen rotation and keeps the rotation for the recorder
    private void setCameraDisplayOrientation(Activity activity, Camera.CameraInfo info, Camera camera)
    {
        try
        {
            if(activity != null)
            {
                // An unknown rotation value leaves degrees at 0.
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch(rotation)
                {
                    case Surface.ROTATION_0: degrees = 0;break;
                    case Surface.ROTATION_90: degrees = 90;break;
                    case Surface.ROTATION_180: degrees = 180;break;
                    case Surface.ROTATION_270: degrees = 270;break;
                    default: break;
                }

                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    // Example: sensor orientation 270 with display rotation 0 gives 270, which is
                    // kept as the record hint. The display orientation becomes (360 - 270) % 360 =
                    // 90.
                    displayOrientation = (info.orientation + degrees) % 360;
                    recordOrientationHint = displayOrientation;
                    // front camera preview is mirrored
                    displayOrientation = (360 - displayOrientation) % 360;
                }
                else
                {
                    // Back camera example: sensor 90 with rotation 270 gives (90 - 270 + 360) %
                    // 360 = 180; adding 360 keeps the value non-negative before the modulo.
                    displayOrientation = (info.orientation - degrees + 360) % 360;
                    recordOrientationHint = displayOrientation;
                }
                camera.setDisplayOrientation(displayOrientation);
            }
        }
        catch(RuntimeException e) {}
    }

    /**
     * Non-null from startSession until stopSession.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * updateTexImage must run on the thread whose GL context owns the texture; exceptions are
     * caught so a failed update does not propagate.
     */
    public final void updateCameraTexture()
    {
        if(surfaceTexture == null || !sessionActive)
            return;

        try
        {
            surfaceTexture.updateTexImage();
        }
        catch(Exception e)
        {
            new StringBuilder("Galvera Live FaceCam failed to update camera texture: ").append(e.getLocalizedMessage()).toString();
        }
    }

    /**
     * Open from startSession until stopSession; startRecording unlocks it for MediaRecorder when
     * recording video.
     */
    private Camera camera;
    /**
     * Refreshed from the camera parameters on each updatePreviewMatrix.
     */
    private android.hardware.Camera.Size previewSize;
    /**
     * Recording size chosen in startSession.
     */
    private android.hardware.Camera.Size videoSize;
    /**
     * Reused buffer for the SurfaceTexture's 4x4 column-major texture transform.
     */
    private float[] transformMatrix = new float[16];
    public final void updatePreviewMatrix()
    {
        if(sessionActive == false)
            return;

        if(surfaceTexture != null)
        {
            surfaceTexture.getTransformMatrix(transformMatrix);

            // In landscape, element 0 is negated and translation element 12 is toggled, mirroring
            // the image horizontally; portrait does the same on elements 1 and 13. A translation
            // of exactly 1.0 becomes 0.0, and any other value becomes 1.0.
            if(activity != null)
            {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    transformMatrix[0] = -1 * transformMatrix[0];
                    transformMatrix[12] = (transformMatrix[12] == 1.0f ? 0.0f : 1.0f);
                }
                else
                {
                    transformMatrix[1] = -1 * transformMatrix[1];
                    transformMatrix[13] = (transformMatrix[13] == 1.0f ? 0.0f : 1.0f);
                }
            }

            String tag = "faceCamCameraPreviewTransformMatrix";
            // Published under a fixed key for the native side.
            GalveraNativeBridge.setFloatArray(tag, transformMatrix);
        }

        if(camera != null)
        {
            try
            {
                // Example: a 1280x720 preview gives an aspect ratio of about 1.78. The portrait
                // flag comes from the device configuration, not from the preview size.
                previewSize = camera.getParameters().getPreviewSize();
                if(activity != null)
                {
                    boolean isAspectRatioLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    float aspectRatio = FaceCam.getAspectRatio(previewSize.width, previewSize.height, true);

                    String tag1 = "faceCamCameraPreviewAspectRatio";
                    GalveraNativeBridge.setFloat(tag1, aspectRatio);

                    tag1 = "faceCamCameraPreviewIsPortrait";

                    GalveraNativeBridge.setBoolean(tag1, !isAspectRatioLandscape);
                }
            }
            catch(Exception e)
            {
                GalveraLog.error(new StringBuilder("Failed to update Live FaceCam preview matrix and dimensions: ").append(e.getLocalizedMessage()).toString());
            }
        }
    }

    /**
     * Restarts synchronously only when a pause ended a running session and the current activity is
     * the one captured at start; otherwise the pause flag stays set.
     */
    @TargetApi(16)
    public final void onActivityResume()
    {
        if(pausedForActivity == true && activity == GalveraActivityCallbacks.getCurrentActivity())
        {
            startSession(false);
            pausedForActivity = false;
        }
    }

    /**
     * Ends the session synchronously but keeps activity, so resume can compare against it; a
     * second pause before a resume does nothing.
     */
    @TargetApi(16)
    public final void onActivityPause()
    {
        if(pausedForActivity == false)
        {
            pausedForActivity = sessionActive;

            if(pausedForActivity)
                endSession(false, false);
        }
    }

    /**
     * Clears activity and the pause flag, and defers teardown to the UI thread.
     */
    public final void stop()
    {
        endSession(true, true);
    }

    /**
     * sessionActive is cleared first. The recorder is stopped before the camera because the
     * recorder may hold the unlocked camera; with useThread, both runnables go through
     * runOnUiThread in that order.
     */
    private void endSession(boolean clearActivity, boolean useThread)
    {
        if(sessionActive)
        {
            sessionActive = false;

            if(clearActivity)
            {
                pausedForActivity = false;
                activity = null;
            }

            stopRecording(useThread);
            if(useThread)
            {
                Runnable job = new FaceCamStopSessionRunnable(this);
                GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(job);
            }
            else
                stopSession();
        }
    }

    /**
     * Package-private for FaceCamStopSessionRunnable. The native stop call and
     * SessionStoppedNotifier run even when no camera was opened, as with a disabled camera.
     */
    final void stopSession()
    {
        boolean useHelper;
        boolean jobs;
        if(camera != null)
        {
            camera.stopPreview();

            try
            {
                // Detaching the texture before release stops the camera from feeding a
                // SurfaceTexture that is about to be dropped.
                camera.setPreviewTexture(null);
            }
            catch(IOException ex) {}

            if(camera != null)
            {
                camera.release();
                camera = null;
            }
        }

        // With surfaceTexture null, onFrameAvailable ignores any frame still in flight.
        surfaceTexture = null;

        jobs = false;
        useHelper = true;
        String method = "faceCamStopSession";
        GalveraNativeBridge.callStaticVoidMethod(jobs, useHelper, method);
        Runnable job = new SessionStoppedNotifier(this);
        GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(job);
    }

    /**
     * Needs a mode other than PASS_THROUGH, an active session, no recording in progress and a
     * current EditSession. Otherwise it returns, logging only when the session is missing.
     */
    public final void startRecording()
    {
        if(activeRecordMode == RecordMode.PASS_THROUGH)
            return;

        if(!sessionActive || recording == true)
            return;

        final EditSession currentSession = SessionManager.getCurrentSession();
        if(currentSession != null)
        {
            // The preview corner is written into the session metadata once per new session.
            if(currentSession != lastSession)
            {
                lastSession = currentSession;

                saveOrigin(getPreviewOrigin(), currentSession);
            }

            try
            {
                // Audio only when the camera is disabled or startSession fell back to
                // RECORD_AUDIO.
                final boolean audioOnly = cameraDisabled || activeRecordMode == RecordMode.RECORD_AUDIO;

                // unlock camera
                if(!audioOnly)
                    camera.unlock();

                // MediaRecorder needs this order: sources, then output format, then encoders and
                // sizes, then output file, then prepare and start.
                mediaRecorder = new MediaRecorder();
                if(!audioOnly)
                {
                    mediaRecorder.setCamera(camera);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                }
                else
                {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                }

                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                // Audio is HE-AAC at 44.1 kHz in both modes.
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                mediaRecorder.setAudioSamplingRate(44100);

                if(!audioOnly)
                {
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                    // The unmirrored hint from setCameraDisplayOrientation; players rotate the
                    // stored frames by this angle.
                    mediaRecorder.setOrientationHint(recordOrientationHint);

                    mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
                }

                // A negative value disables the duration limit.
                mediaRecorder.setMaxDuration(-1);

                if (audioOnly) {
                    // The track type decides which session path receives the file.
                    outputFile = currentSession.createItemPath(TrackType.MICROPHONE);
                } else {
                    outputFile = currentSession.createItemPath(TrackType.CAMERA);
                }
                mediaRecorder.setOutputFile(outputFile);

                mediaRecorder.prepare();

                try
                {
                    // recording becomes true only if start succeeds; a failed start releases the
                    // recorder and leaves recording false.
                    mediaRecorder.start();
                    recording = true;
                }
                catch(Exception e)
                {
                    if(mediaRecorder != null)
                    {
                        mediaRecorder.release();
                        mediaRecorder = null;
                    }
                    GalveraLog.error(new StringBuilder("Failed to start Live FaceCam recorder. ").append(e.getLocalizedMessage()).toString());
                }
            }
            catch (Exception e)
            {
                // Any failure from unlock through prepare releases the recorder in the same way.
                if(mediaRecorder != null)
                {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                GalveraLog.error(new StringBuilder("Unable to initialize Live FaceCam recorder. ").append(e.getLocalizedMessage()).toString());
            }
        }
        else
            GalveraLog.error("No session");
    }

    /**
     * Clears recording at once so repeated calls and audio metering stop; the recorder itself is
     * torn down inline or on the UI thread.
     */
    public final void stopRecording(boolean useThread)
    {
        if(recording)
        {
            recording = false;

            if(useThread)
            {
                Runnable runnable = new FaceCamStopRecorderRunnable(this);
                GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(runnable);
            }
            else
                stopRecorder();
        }
    }

    /**
     * Package-private for FaceCamStopRecorderRunnable. Stop, reset and release each have their own
     * try, so release runs even if stop or reset throws.
     */
    final void stopRecorder()
    {
        if(mediaRecorder != null)
        {
            try
            {
                // MediaRecorder.stop throws when no valid data was recorded, for example right
                // after start; the partial file is then deleted.
                mediaRecorder.stop();
            } catch(Exception e)
            {
                File outputFileObj = new File(outputFile);
                if(outputFileObj.exists())
                    outputFileObj.delete();
                GalveraLog.error(new StringBuilder("Live FaceCam stop failed : ").append(e.getLocalizedMessage()).toString());
            }

            try
            {
                mediaRecorder.reset();
            }
            catch(Exception e)
            {
                GalveraLog.error(new StringBuilder("Live FaceCam reset failed : ").append(e.getLocalizedMessage()).toString());
            }

            try
            {
                mediaRecorder.release();
            }
            catch(Exception e)
            {
                GalveraLog.error(new StringBuilder("Release failed : ").append(e.getLocalizedMessage()).toString());
            }

            // Clearing both lets the next startRecording build a fresh recorder and path.
            mediaRecorder = null;
            outputFile = null;
        }
    }

    /**
     * ReadyCheckRunnable runs on a new background thread, not on the UI thread.
     */
    public final void initializeAsync()
    {
        new Thread(new ReadyCheckRunnable(this)).start();
    }

    /**
     * Video also needs audio, because video recording always sets the CAMCORDER audio source.
     */
    public static boolean canRecordVideo()
    {
        if(GalveraDevice.hasCameraPermission() && GalveraDevice.hasFrontCamera() && FaceCam.canRecordAudio())
            return true;
        else
            return false;
    }

    public static boolean canRecordAudio()
    {
        if(GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone())
            return true;
        else
            return false;
    }

    /**
     * Support here is reported as whether a wired headset is connected.
     */
    public static boolean isSupported()
    {
        return GalveraDevice.isWiredHeadsetConnected();
    }

    /**
     * Also true for camera-disabled sessions, which have no camera open.
     */
    public final boolean isCapturing()
    {
        return sessionActive;
    }

    public final boolean isReady()
    {
        return ready;
    }

    /**
     * Example: a peak amplitude of 32767 gives 0 dB and 3277 gives about -20 dB. getMaxAmplitude
     * reports the peak since its previous call.
     */
    public final float getAudioLevelDb()
    {
        if(!audioMetering || mediaRecorder == null || !recording)
            return -100.0f;

        final double level = (float) mediaRecorder.getMaxAmplitude() / 32767.0;
        return (float) (20.0 * Math.log10(level));
    }

    /**
     * Same dB value as getAudioLevelDb, not a linear level.
     */
    public final float getAudioLevel()
    {
        return getAudioLevelDb();
    }

    public final void setAudioMetering(boolean audioMeteringEnabled)
    {
        audioMetering = audioMeteringEnabled;
    }

    public final boolean isAudioMeteringEnabled()
    {
        return audioMetering;
    }

    /**
     * Takes effect at the next startSession, which derives activeRecordMode from it.
     */
    public final void setRecordMode(RecordMode recordMode)
    {
        this.recordMode = recordMode;
    }

    public final RecordMode getRecordMode()
    {
        return recordMode;
    }

    /**
     * Like the record mode, this is read only when a session starts.
     */
    public final void setCameraDisabled(boolean disabled)
    {
        cameraDisabled = disabled;
    }

    public final boolean isCameraDisabled()
    {
        return cameraDisabled;
    }

    /**
     * Layout values live in the native bridge under fixed keys. The getters below return defaults
     * when a value is unset: visible, side width 256, border 2, position 64 by 64.
     */
    public static void setPreviewVisible(boolean isVisible)
    {
        GalveraNativeBridge.setBoolean("faceCamPreviewVisible", isVisible);
    }

    public static boolean isPreviewVisible()
    {
        return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
    }

    public static void setPreviewSideWidth(int width)
    {
        GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
    }

    public static int getPreviewSideWidth()
    {
        return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
    }

    public static void setPreviewBorderWidth(int width)
    {
        GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
    }

    public static int getPreviewBorderWidth()
    {
        return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
    }

    public static void setPreviewPositionX(int x)
    {
        GalveraNativeBridge.setInt("faceCamPreviewPositionX", x);
    }

    public static int getPreviewPositionX()
    {
        return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
    }

    public static void setPreviewPositionY(int y)
    {
        GalveraNativeBridge.setInt("faceCamPreviewPositionY", y);
    }

    public static int getPreviewPositionY()
    {
        return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
    }

    /**
     * Corners map to 0 to 3 in the native bridge, matching toPreviewOrigin; while recording, the
     * session metadata is rewritten with the new corner.
     */
    public final void setPreviewOrigin(GalveraFaceCamPreviewOrigin orientation)
    {
        int orientationNr = 0;
        switch(orientation)
        {
            case TOP_LEFT: orientationNr = 0;break;
            case TOP_RIGHT: orientationNr = 1;break;
            case BOTTOM_LEFT: orientationNr = 2;break;
            case BOTTOM_RIGHT: orientationNr = 3;break;
            default: break;
        }
        GalveraNativeBridge.setInt("faceCamPreviewOrigin", orientationNr);

        if(recording && lastSession != null)
        {
            final GalveraFaceCamPreviewOrigin origin = getPreviewOrigin();
            saveOrigin(origin, lastSession);
        }
    }

    public static GalveraFaceCamPreviewOrigin getPreviewOrigin()
    {
        return toPreviewOrigin(GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0));
    }

    /**
     * Stored as RGBA floats; the getter defaults to opaque white.
     */
    public static void setPreviewBorderColor(GalveraFaceCamColor color)
    {
        GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", new float[] { color.r, color.g, color.b, color.a });
    }

    public static GalveraFaceCamColor getPreviewBorderColor()
    {
        final float[] values = GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", new float[] {1.0f, 1.0f, 1.0f, 1.0f});
        return new GalveraFaceCamColor(values[0], values[1], values[2], values[3]);
    }

    /**
     * The three target texture values go to the native bridge under their own keys.
     */
    public static void setTargetTextureId(int textureId)
    {
        GalveraNativeBridge.setInt("faceCamTargetTextureId", textureId);
    }

    public static void setTargetTextureWidth(int width)
    {
        GalveraNativeBridge.setInt("faceCamTargetTextureWidth", width);
    }

    public static void setTargetTextureHeight(int height)
    {
        GalveraNativeBridge.setInt("faceCamTargetTextureHeight", height);
    }

    /**
     * Inverse of setPreviewOrigin's numbering; values outside 0 to 3 fall back to TOP_LEFT.
     */
    public static GalveraFaceCamPreviewOrigin toPreviewOrigin(int orientationNr)
    {
        switch(orientationNr)
        {
            case 0: return GalveraFaceCamPreviewOrigin.TOP_LEFT;
            case 1: return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
            case 2: return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
            case 3: return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
            default: return GalveraFaceCamPreviewOrigin.TOP_LEFT;
        }
    }

    /**
     * Numbers outside 0 to 2 fall back to RECORD_VIDEO.
     */
    public static RecordMode toRecordMode(int mode)
    {
        switch(mode)
        {
            case 0: return RecordMode.RECORD_AUDIO;
            case 1: return RecordMode.RECORD_VIDEO;
            case 2: return RecordMode.PASS_THROUGH;
            default: return RecordMode.RECORD_VIDEO;
        }
    }

    /**
     * Writes the corner name under camera_corner through mergeClientMetadata. A null session is
     * ignored, and JSON or merge errors are dropped.
     */
    public static void saveOrigin(GalveraFaceCamPreviewOrigin origin, EditSession session)
    {
        if(session == null)
            return;

        String origin_ = null;
        switch(origin)
        {
            case TOP_LEFT: origin_ = "TopLeft";break;
            case TOP_RIGHT: origin_ = "TopRight";break;
            case BOTTOM_LEFT: origin_ = "BottomLeft";break;
            case BOTTOM_RIGHT: origin_ = "BottomRight";break;
            default: break;
        }

        if(origin_ != null)
        {
            try
            {
                JSONObject metadata = new JSONObject();
                metadata.put("camera_corner", origin_);
                session.mergeClientMetadata(metadata);
            }
            catch(Exception e) { }
        }
    }

    /**
     * Reads back what saveOrigin wrote to the current session; no session, no metadata or no
     * camera_corner key gives TOP_LEFT.
     */
    public static GalveraFaceCamPreviewOrigin loadPreviewOrigin()
    {
        final EditSession currentSession = SessionManager.getCurrentSession();
        if(currentSession != null)
        {
            final JSONObject metadata = currentSession.clientMetadata;
            if(metadata != null && metadata.has("camera_corner"))
            {
                String origin_ = null;
                try
                {
                    origin_ = (String) metadata.get("camera_corner");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if(origin_ != null)
                {
                    return originFromName(origin_);
                }
            }
        }
        return GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }

    /**
     * Case-sensitive match on the four names saveOrigin writes; null or anything else gives
     * TOP_LEFT.
     */
    public static GalveraFaceCamPreviewOrigin originFromName(String origin)
    {
        if(origin != null)
        {
            if(origin.equals("TopLeft"))
                return GalveraFaceCamPreviewOrigin.TOP_LEFT;
            else if(origin.equals("TopRight"))
                return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
            else if(origin.equals("BottomLeft"))
                return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
            else if(origin.equals("BottomRight"))
                return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
        }

        return GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }

    /**
     * Example: 1280 by 720 gives about 1.78 with landscapeIsLarger true and 0.5625 with false; the
     * order of the two arguments does not matter.
     */
    public static float getAspectRatio(final int width, final int height, final boolean landscapeIsLarger)
    {
        if(landscapeIsLarger)
            return (float) Math.max(width, height) / Math.min(width, height);
        else
            return (float) Math.min(width, height) / Math.max(width, height);
    }
}
