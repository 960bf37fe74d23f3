/*
 * Surface view that shows a live preview of a camera supplied by its creator, reapplying the given
 * parameters whenever the surface changes. Two static flags, shared by every instance, record
 * whether recording is running and whether the last recording succeeded. The session player reads
 * the second flag to decide whether to add a facecam or microphone layer.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;
	private Parameters parameters;
	private SurfaceHolder holder;
	private static boolean recording = false;
	private static boolean successRecording = false;
	
	public CameraPreviewView(Context context, Camera cameraRef, Parameters params) {
		super(context);
		camera = cameraRef;
		parameters = params;

		holder = getHolder();
		holder.addCallback(this);

	}

	public void surfaceCreated(SurfaceHolder holder) {				
	}

	/**
	 * Restarts the preview on every surface change. A null surface returns early, and an exception
	 * from stopping is ignored, so setup is still attempted.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (this.holder.getSurface() == null) {
				return;
			}
			try {
				camera.stopPreview();
			} catch (Exception e) {

			}
			try {
				camera.setPreviewDisplay(this.holder);
				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Exception e) {

			}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	public static boolean isRecording() {
		return recording;
	}
	public static void setRecording(boolean recording) {
		CameraPreviewView.recording = recording;
	}
	public static void setSuccessRecording(boolean record) {
		successRecording = record;
	}
	
	public static boolean getSuccessRecoding(){
		return successRecording;
	}
}
