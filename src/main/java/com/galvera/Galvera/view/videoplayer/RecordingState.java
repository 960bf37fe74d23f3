/*
 * A camera preview surface that restarts the preview on the given Camera, with the given
 * parameters, each time its surface changes. It also holds static flags for whether recording is
 * active and whether it succeeded.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressWarnings("deprecation")
public final class RecordingState extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private Camera.Parameters cameraParameters;

    /**
     * Static, so these flags are shared by all instances and outlive any single view.
     */
    private static boolean recording = false;
    private static boolean successRecording = false;
    public static boolean isRecording() {
        return recording;
    }
    public static void setRecording(boolean isRecording) {
        recording = isRecording;
    }
    public static void setSuccessRecording(boolean success) {
        successRecording = success;
    }
    public static boolean getSuccessRecoding() {
        return successRecording;
    }

    private SurfaceHolder holder;

    public RecordingState(Context context, Camera camera, Camera.Parameters cameraParameters) {
        super(context);

        this.camera = camera;
        this.cameraParameters = cameraParameters;

        this.holder = getHolder();
        // Registers this view for its own surface callbacks, so surfaceChanged drives the preview.
        this.holder.addCallback(this);
    }

    public final void surfaceCreated(SurfaceHolder holder) {
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The preview is set up only here, so it starts after the first surface change and
        // restarts on every later one.
        if (this.holder.getSurface() != null) {
            // Any exception from stopPreview is ignored, so the setup below still runs.
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            // Exceptions from setting the display or parameters, or from starting the preview, are
            // caught and ignored, so the callback returns normally either way.
            try {
                camera.setPreviewDisplay(this.holder);
                camera.setParameters(cameraParameters);
                camera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
