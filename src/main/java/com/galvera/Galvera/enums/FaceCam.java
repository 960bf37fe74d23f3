/*
 * Manages a front-camera preview that feeds frames into a texture owned by native code, plus the
 * audio/video recorder, permission checks and preview layout settings. detectSupport runs on a
 * background thread: it waits for the runtime to initialize, then either reads the native support
 * flag or asks for camera and microphone permission. If permission is requested,
 * onPermissionResult reruns detectSupport. startFaceCam opens the camera, binds it to the native
 * texture id and announces the session. stopFaceCam stops the recorder first, then the preview.
 * The mutable fields are public, and this class assigns and reads them on the UI thread, the
 * detector thread and callback threads.
 */
package com.galvera.Galvera.enums;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.FaceCamState;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.PermissionCallback;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(14)
public final class FaceCam implements SurfaceTexture.OnFrameAvailableListener, PermissionCallback {
	// Attributes
	public boolean faceCamSupported = false;
	/**
	 * Requested mode, which callers set; targetMode holds the mode startCameraPreview derives from
	 * it and from the current permissions.
	 */
	public int mode;
	public int targetMode;
	/**
	 * When true, startCameraPreview opens no camera but still marks the preview active and starts
	 * the session.
	 */
	public boolean suppressed;
	public boolean previewActive;
	public Camera camera;
	public Camera.Size cameraSize;
	public SurfaceTexture surfaceTexture;
	public float[] transformMatrix;
	public boolean recording;
	public MediaRecorder recorder;
	/**
	 * Sensor-to-display angle from before the mirror compensation applied to rotation, so it can
	 * differ from the angle passed to setDisplayOrientation.
	 */
	public int orientation;
	public String outputPath;
	public boolean meteringEnabled;
	/**
	 * The supported video size, falling back to a preview size, picked when the preview starts; it
	 * is separate from the size set on the camera parameters.
	 */
	public Camera.Size previewSize;
	public EditSession sessionInfo = null;
	public Activity activity = null;
	/**
	 * Static, so it is shared by every instance; in this class it is only cleared when stopFaceCam
	 * ends the session.
	 */
	public static boolean liveSessionActive = false;
	
	/**
	 * Tri-state: null means the last permission result had no entry for this permission, which
	 * onPermissionResult treats as not granted.
	 */
	private Boolean cameraPermissionGranted = null;
	private Boolean audioPermissionGranted = null;
	/**
	 * permissionRequested is true while a request is outstanding and holds back the support event;
	 * permissionAsked stays true, so each instance asks at most once.
	 */
	boolean permissionRequested = false;
	boolean permissionAsked = false;
	// Private vars
	private Camera.CameraInfo cameraInfo;
	private int rotation;
	// Constructor
	public FaceCam() {
		super();
		transformMatrix = new float[16];
		cameraInfo = null;
		camera = null;
		surfaceTexture = null;
		previewActive = false;
		meteringEnabled = false;
		recorder = null;
		recording = false;
		faceCamSupported = false;
		mode = FaceCamState.AUTO;
		suppressed = false;
	}
	@Override
	public void onFrameAvailable(SurfaceTexture texture) {
		// The listener stays registered until the texture is dropped, so a frame arriving after
		// stopCameraPreview nulls the field is ignored instead of reaching native code.
		if (surfaceTexture != null)
			GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamTextureReady");
	}
	public void startFaceCam(boolean useUIThread) {
		// Camera calls are marshalled to the UI thread when the caller is on another thread; in
		// that case the preview starts asynchronously and this method returns first.
		if (useUIThread) {
			GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startCameraPreview();
				}
			});
			return;
		}
		startCameraPreview();
	}

	@SuppressWarnings("deprecation")
	private void startCameraPreview() {
		// Makes a repeated start a no-op until stopFaceCam clears the flag.
		if (previewActive)
			return;
		
		if (faceCamSupported) {
			activity = GalveraActivityCallbacks.getCurrentActivity();
			// Yields AUTO when not suppressed, mode is AUTO and camera, front camera, audio
			// permission and microphone are all present; otherwise ENABLED when mode is not
			// DISABLED and recording is supported; else DISABLED.
			targetMode = FaceCamState.DISABLED; // Default to disabled
			// Determine whether to grab actual camera
			if (!suppressed && mode == FaceCamState.AUTO && supportsLiveFaceCam())
				targetMode = FaceCamState.AUTO;
			else if (mode != FaceCamState.DISABLED && hasRecordingSupport())
				targetMode = FaceCamState.ENABLED;
			if (!suppressed) {
				int textureId = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");
				// A non-positive id means native code has no texture yet, so nothing is opened and
				// previewActive stays false, which also skips the session-start event.
				if (textureId > 0) {
					cameraInfo = new Camera.CameraInfo();
					camera = CameraHelper.openFrontCamera(cameraInfo);
					if (camera != null)
						try {
							Camera.Parameters parameters = camera.getParameters();
							Camera.Size pickedSize = CameraHelper.pickPreviewSize(camera, true);
							previewSize = CameraHelper.pickPreviewSize(camera, false);
							// Throws if no size in range was found; the outer catch then leaves
							// the preview unstarted and releases the camera.
							parameters.setPreviewSize(pickedSize.width, pickedSize.height);
							camera.setParameters(parameters);

							try {
								if (activity != null) {
									int screenOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
									int degrees = 0;
									switch (screenOrientation) {
										case Surface.ROTATION_0: degrees = 0; break;
										case Surface.ROTATION_90: degrees = 90; break;
										case Surface.ROTATION_180: degrees = 180; break;
										case Surface.ROTATION_270: degrees = 270; break;
									}

									// Worked example: a front sensor at 270 with the display at 90
									// gives (270+90)%360 = 0, so no rotation; with the display at
									// 0 it gives 270, stored in orientation, and then 90 after
									// mirror compensation.
									if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										rotation = (cameraInfo.orientation + degrees) % 360;
										orientation = rotation;
										rotation = (360 - rotation) % 360; // compensate the mirror
									}
									else {
										// Adding 360 before the modulo keeps the result
										// non-negative, e.g. sensor 90, display 180 gives
										// (90-180+360)%360 = 270.
										rotation = (cameraInfo.orientation - degrees + 360) % 360;
										orientation = rotation;
									}
									camera.setDisplayOrientation(rotation);
								}
							}

							catch (RuntimeException e) {
								//Don't support to set rotation
							}

							// The texture is reused across starts only while this field is set;
							// stopCameraPreview clears it so the next start wraps the current
							// texture id afresh.
							if (surfaceTexture == null) {
								surfaceTexture = new SurfaceTexture(textureId);
								surfaceTexture.setOnFrameAvailableListener(this);
							}
						} catch (Exception e) {
							// surface could not be created, the preview is not started
							releaseCamera();
						}
					if (camera != null && surfaceTexture != null)
						try {
							// Any failure here releases the camera and leaves previewActive false,
							// so callers see neither a session event nor an open camera.
							camera.setPreviewTexture(surfaceTexture);
							camera.startPreview();
							previewActive = true;
						} catch (IOException e) {
							e.printStackTrace();
							releaseCamera();
						}
				}
			}
			else
				previewActive = true;
			// Reached both after a real camera start and in the suppressed case; native code is
			// told first, then listeners get the event on the UI thread.
			if (previewActive) {
				GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStartSession");
				GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_SESSION_STARTED);}
				});
			}
		}
	}
	public void stopFaceCam(boolean endSession, boolean useUIThread) {
		// The flag is cleared before any work, so a second call while the stop is still queued on
		// the UI thread does nothing.
		if (previewActive) {
			previewActive = false;
			if (endSession) {
				liveSessionActive = false;
				activity = null;
			}
			// The recorder is released before the camera it records from; with useUIThread both
			// releases are queued in that order on the UI thread.
			stopRecording(useUIThread);
			if (useUIThread) {
				GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopCameraPreview();
					}
				});
				return;
			}
			stopCameraPreview();
		}
	}

	@SuppressWarnings("deprecation")
	private void stopCameraPreview() {
		if (camera != null) {
			// The preview is stopped and the texture detached before release, so the camera no
			// longer writes into the native texture.
			camera.stopPreview();
			try {
				camera.setPreviewTexture(null);
			} catch (IOException e) {
			}
			releaseCamera();
		}
		// Cleared even when no camera was open, and the stop notifications are sent regardless, so
		// a suppressed session also gets a matching stop event.
		surfaceTexture = null;
		GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStopSession");
		GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_SESSION_STOPPED);}
		});
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void stopRecording(boolean useUIThread) {
		// Clearing recording first makes getRecordingLevel report -100 right away, even if the
		// release itself is queued for later.
		if (recording) {
			recording = false;
			if (useUIThread)
				GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						releaseRecorder();
					}
				});
			else
				releaseRecorder();
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			// Each of stop, reset and release has its own try, so a failure in one still lets the
			// following ones run and the fields be cleared.
			try {
				recorder.stop();
			} catch (Exception e) {
				// A failed stop deletes whatever file was written at outputPath, since the
				// recording did not finish.
				File tempFile = new File(outputPath);
				if (tempFile.exists())
					tempFile.delete();
				GalveraLog.error("Live FaceCam stop failed : " + e.getLocalizedMessage());
			}
			try {
				recorder.reset();
			} catch (Exception e) {
				GalveraLog.error("Live FaceCam reset failed : " + e.getLocalizedMessage());
			}
			try {
				recorder.release();
			} catch (Exception e) {
				GalveraLog.error("Release failed : " + e.getLocalizedMessage());
			}
			recorder = null;
			outputPath = null;
		}
	}

	public void detectSupport() {
		Thread supportDetector = new Thread(new Runnable() {
			@Override
			public void run() {
				final float waitTimeout = 10000;
				float startTime = SystemClock.uptimeMillis();
				boolean isBefore = DeviceInfo.sdkState == RuntimeState.INITIALIZED;
				boolean camReady = isBefore;
				try {
					// Polls once per second for up to 10 seconds; if the runtime is still not
					// initialized, support stays as it was and the event is still sent.
					while (!camReady && SystemClock.uptimeMillis() - startTime < waitTimeout) {
						Thread.sleep(1000);
						camReady = DeviceInfo.sdkState == RuntimeState.INITIALIZED;
					}
				} catch (Exception e) {}
				if (camReady) {
					startTime = SystemClock.uptimeMillis();
					boolean recorderReady = GalveraNativeBridge.isReadyForRecording();
					if (hasRecordingSupport()) {
						try {
							// The wait ends once the recorder reports ready or after 10 seconds;
							// the native support flag is read either way.
							while (!recorderReady && SystemClock.uptimeMillis() - startTime < waitTimeout) {
								Thread.sleep(1000);
								recorderReady = GalveraNativeBridge.isReadyForRecording();
							}
						} catch (Exception e) {}
						// Get earlier initialized native support value for faceCamSupported
						faceCamSupported = GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported");
					}
					else if (!permissionAsked){
						// This instance becomes the permission callback, so onPermissionResult
						// later reruns the detection with fresh results.
						GalveraDevice.PermissionActivity.setCallback(FaceCam.this);
						permissionCheckAndRequest("GalveraLiveFacecam", "livefacecamVideo", new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
					}
				}
				// notify listeners unless a permission request is still pending
				if (!permissionRequested) {
					GalveraActivityCallbacks.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_RECORDING_PERMISSION, new Integer(faceCamSupported ? 1 : 0));}
					});
				}
			}
		});
		supportDetector.start();
	}

	private void permissionCheckAndRequest(String tag, String type, String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionAsked)
				return;
			// permissionRequested is set before the request is started, so the detector thread
			// does not send its event until onPermissionResult clears the flag.
			permissionRequested = true;
			permissionAsked = true;
			GalveraDevice.startPermissionRequest(tag, type, permissions);
		}
	}	
	public static boolean supportsLiveFaceCam() {
		// Needs camera permission and a front camera on top of recording support, which is audio
		// permission plus a microphone.
		return GalveraDevice.hasCameraPermission() && GalveraDevice.hasFrontCamera() && hasRecordingSupport();
	}
	public static boolean hasRecordingSupport() {
		return GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone();
	}
	public static boolean isDeviceCompatible() {
		return GalveraDevice.isWiredHeadsetConnected();
	}
	
	public float getRecordingLevel() {
		if (meteringEnabled && recorder != null && recording) {
			// The peak amplitude is scaled to full 16-bit range and converted to dBFS: 32767 gives
			// 0 dB, 3277 about -20 dB, and 0 gives negative infinity.
			double livefacecamGain = (float)recorder.getMaxAmplitude() / (double)Short.MAX_VALUE;
			return (float)(20.0 * Math.log10(livefacecamGain));
		}
		// -100 is the value used when metering is off or no recording is running.
		return -100f;
	}
	public static void setPreviewVisible(boolean visible) {
		GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
	}
	public static boolean isPreviewVisible() {
		// Each preview getter passes a default to the bridge: visible, side 256, border 2,
		// position 64 by 64, origin code 0.
		return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
	}
	public static void setPreviewSideWidth(int width) {
		GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
	}
	public static int getPreviewSideWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
	}
	public static void setPreviewBorderWidth(int width) {
		GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
	}
	public static int getPreviewBorderWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
	}
	public static void setPreviewPositionX(int x) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionX", x);
	}
	public static int getPreviewPositionX() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
	}
	public static void setPreviewPositionY(int y) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionY", y);
	}
	public static int getPreviewPositionY() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
	}
	public static GalveraFaceCamPreviewOrigin getPreviewOrigin() {
		return originFromCode(GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0));
	}
	public static void setPreviewBorderColor(GalveraFaceCamColor color) {
		GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", new float[] {color.r, color.g, color.b, color.a});
	}
	public static GalveraFaceCamColor getPreviewBorderColor() {
		// Pre-filled with opaque white, so those values remain if the bridge writes nothing into
		// the array.
		float[] rgb = new float[] {1, 1, 1, 1};
		GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", rgb);
		return new GalveraFaceCamColor(rgb[0], rgb[1], rgb[2], rgb[3]);
	}
	public static void setTargetTextureId(int id) {
		GalveraNativeBridge.setInt("faceCamTargetTextureId", id);
	}
	public static void setTargetTextureWidth(int width) {
		GalveraNativeBridge.setInt("faceCamTargetTextureWidth", width);
	}
	public static void setTargetTextureHeight(int height) {
		GalveraNativeBridge.setInt("faceCamTargetTextureHeight", height);
	}
	/**
	 * Inverse of originFromCode: TOP_LEFT 0, TOP_RIGHT 1, BOTTOM_LEFT 2, BOTTOM_RIGHT 3.
	 */
	public static int originToCode(GalveraFaceCamPreviewOrigin origin) {
		switch (origin) {
			case TOP_RIGHT:
				return 1;
			case BOTTOM_LEFT:
				return 2;
			case BOTTOM_RIGHT:
				return 3;
			case TOP_LEFT:
				default:
				return 0;
		}
	}
	public static GalveraFaceCamPreviewOrigin originFromCode(int value) {
		switch (value) {
			case 1:
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			case 2:
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			case 3:
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			case 0:
			default:
				// Unknown codes fall back to TOP_LEFT, the same default used by originFromName and
				// loadPreviewOrigin.
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
		}
	}
	/**
	 * Code 0 maps to ENABLED and 2 to DISABLED; 1 and any other value map to AUTO.
	 */
	public static int modeFromCode(int value) {
		switch (value) {
			case 0:
				return FaceCamState.ENABLED;
			case 2:
				return FaceCamState.DISABLED;
			case 1:
			default:
				return FaceCamState.AUTO;
		}
	}
	
	public static void saveOriginToSession(GalveraFaceCamPreviewOrigin origin, EditSession session) {
		if (session == null)
			return;
		
		String corner = null;
		switch (origin) {
			case TOP_RIGHT:
				corner = "TopRight";
				break;
			case BOTTOM_LEFT:
				corner = "BottomLeft";
				break;
			case BOTTOM_RIGHT:
				corner = "BottomRight";
				break;
			case TOP_LEFT:
				corner = "TopLeft";
				break;
			default:
				corner = null;
			break;
		}
		if (corner != null)
			try {
				// A new object replaces the session's whole client metadata, so any other keys
				// held there are dropped.
				JSONObject metadata = new JSONObject();
				metadata.put("camera_corner", corner);
				session.clientMetadata = metadata;
			} catch (Exception e) {}
	}
	
	public static GalveraFaceCamPreviewOrigin loadPreviewOrigin() {
		String cornerName = null;
		EditSession session = SessionManager.getCurrentSession();
		if (session != null) {
			JSONObject metadata = session.clientMetadata;
			if (metadata != null && metadata.has("camera_corner"))
				try {
					// The stored value is cast to String, matching what saveOriginToSession
					// writes.
					cornerName = (String)metadata.get("camera_corner");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if (cornerName != null)
				return originFromName(cornerName);
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}
	
	/**
	 * The names must match saveOriginToSession exactly and are case-sensitive; anything else maps
	 * to TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromName(String cornerName) {
		if (cornerName != null) {
			if (cornerName.equals("BottomLeft"))
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			else if (cornerName.equals("BottomRight"))
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			else if (cornerName.equals("TopLeft"))
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
			else if (cornerName.equals("TopRight"))
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
		
	}
	/**
	 * Major gives the ratio of at least 1 and minor its reciprocal, e.g. 640 by 480 gives 1.333 or
	 * 0.75; a zero side gives infinity or 0, and both zero give NaN.
	 */
	public static float aspectRatio(int width, int height, boolean major) {
		if (major)
			return (float)Math.max(width, height) / (float)Math.min(width, height);
		return (float)Math.min(width, height) / (float)Math.max(width, height);
	}

	@Override
	public void onPermissionResult(String type, String[] permissions, int[] results) {
		// The callback is cleared first so this instance gets no further results until
		// detectSupport registers it again.
		GalveraDevice.PermissionActivity.setCallback(null);
		cameraPermissionGranted = null;
		audioPermissionGranted = null;
		for (int i = 0, count = permissions.length; i < count; i++) {
			// Matching uses contains, so the order of permissions in the result arrays does not
			// matter.
			if (permissions[i].contains(Manifest.permission.CAMERA))
				cameraPermissionGranted = results[i] == PackageManager.PERMISSION_GRANTED;
			if (permissions[i].contains(Manifest.permission.RECORD_AUDIO))
				audioPermissionGranted = results[i] == PackageManager.PERMISSION_GRANTED;
		}
		// A permission missing from the result arrays counts as not granted.
		faceCamSupported = Boolean.TRUE.equals(cameraPermissionGranted) && Boolean.TRUE.equals(audioPermissionGranted);
		// Cleared before detectSupport reruns so its event is sent; permissionAsked stays set, so
		// a denial does not prompt again. If the rerun finds recording support, the native flag
		// replaces the value set here.
		permissionRequested = false;
		detectSupport();
	}
}
