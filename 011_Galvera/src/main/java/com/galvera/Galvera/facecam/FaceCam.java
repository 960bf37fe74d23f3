/*
 * Runs the front camera as a preview that feeds a GL texture whose id the native side supplies,
 * and records camera video with audio, or microphone audio alone, into clip paths of the current
 * MediaStorage session. start2 posts openCameraAndPreview to the UI thread. A successful open sets
 * previewing and notifies the native side and event listeners; after that, onFrameAvailable
 * signals each new frame, and updatePreviewTexture and updatePreviewMatrix publish it.
 * startRecording requires previewing, and stopCapture ends the recorder before the camera. Preview
 * layout and corner settings are kept as native bridge keys, and the corner is also written into
 * session metadata.
 */
package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.communication.ApiContext;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.media.edit.ClipSource;
import com.galvera.Galvera.media.edit.MediaStorage;
import com.galvera.Galvera.media.edit.TrackFactory;
import com.galvera.Galvera.util.FeatureSupport;
import com.galvera.Galvera.device.GalveraLog;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class FaceCam implements OnFrameAvailableListener {
	/**
	 * Stays null in audio-only mode, where previewing is set without opening any camera, and after
	 * releaseCamera.
	 */
	private Camera camera;
	private CameraInfo cameraInfo;
	private MediaRecorder mediaRecorder;

	private SurfaceTexture surfaceTexture;
	/**
	 * Set once a preview starts or an audio-only session begins; it prevents a second open and
	 * gates startRecording and stopCapture.
	 */
	private boolean previewing;
	private boolean recording;

	/**
	 * openCameraAndPreview does nothing while this is false, and the constructor leaves it false.
	 */
	boolean nativeSupported;

	/**
	 * Reused 16-element buffer for the texture transform, rewritten on every updatePreviewMatrix
	 * call.
	 */
	private float[] transformMatrix;
	private Size previewSize;
	/**
	 * Chosen from the supported video sizes at each camera open and passed to the recorder.
	 */
	private Size videoSize;

	private Activity activity;
	private Application application;
	/**
	 * Both are set by adjustCameraDisplay: the preview rotation given to the camera and the
	 * rotation hint written into recordings.
	 */
	private int displayOrientation;
	private int recordingOrientation;

	/**
	 * Last session startRecording used; the origin is written into its metadata once per new
	 * session, and again by setPreviewOrigin while recording.
	 */
	private MediaStorage session;
	/**
	 * Clip file of the active recording; releaseRecorder deletes it when stopping fails and then
	 * clears it.
	 */
	private String outputPath;

	/**
	 * Static, so every FaceCam shares it. It is true only after a pauseForActivity that stopped a
	 * live preview, until resumeAfterPause restarts it or stopSession clears it.
	 */
	private static boolean pausedForActivity;
	/**
	 * UI activity that was current when the preview opened; resumeAfterPause restarts only when
	 * that same activity is current again.
	 */
	private Activity previewActivity;

	private boolean meteringEnabled;

	/**
	 * Requested mode only; isAudioOnlyMode forces audio-only whenever face cam support is missing.
	 */
	private boolean audioOnly;

	public FaceCam() {
		super();
		nativeSupported = false;
		transformMatrix = new float[16];
		activity = null;
		application = null;
		session = null;
		camera = null;
		cameraInfo = null;
		surfaceTexture = null;
		previewing = false;
		mediaRecorder = null;
		recording = false;
		nativeSupported = false;
		meteringEnabled = false;
		audioOnly = false;
		previewActivity = null;
	}

	/**
	 * Invoked by SurfaceTexture for each camera frame. It forwards to native only while the
	 * texture is still held, so frames arriving after releaseCamera cleared it are dropped.
	 */
	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (this.surfaceTexture != null) {
			GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamTextureReady");
		}
	}
	
	/**
	 * Posts the open to the UI activity's thread through FaceCamStartRunnable.
	 */
	public final void start2() {
		startSession(true);
	}

	/**
	 * With queue false the camera opens on the caller's thread, which resumeAfterPause relies on.
	 */
	private void startSession(boolean queue) {
		if (queue) {
			ApiContext.getUiActivity().runOnUiThread(new FaceCamStartRunnable(this));
		} else {
			openCameraAndPreview();
		}
	}

	/**
	 * Does nothing when already previewing or when native support is off. A failure at any step
	 * leaves previewing false, so no start events fire.
	 */
	final void openCameraAndPreview() {
		if (!previewing && nativeSupported) {
			previewActivity = ApiContext.getUiActivity();
			// Activity and application are resolved once; later opens keep the first ones.
			if (application == null) {
				activity = ApiContext.getActivity();
				if (activity != null) {
					application = activity.getApplication();
				}
			}
			int texName = 0;
			if (!isAudioOnlyMode()) {
				// The native side supplies the texture id; a non-positive id skips opening the
				// camera entirely.
				texName = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");
				if(texName > 0) {
					new StringBuilder("Galvera Live FaceCam texture created with id ").append(texName).toString();
					cameraInfo = new Camera.CameraInfo();
					this.camera = CameraUtil.openFrontCamera(cameraInfo);
					if (camera != null) {
						try {
							Camera.Parameters cameraParameters = camera.getParameters();
							// Preview and recording sizes come from separate lists, so they may
							// differ; setParameters applies only the preview size.
							Camera.Size previewSize = CameraUtil.pickPreviewSize(camera, true);
							videoSize = CameraUtil.pickPreviewSize(camera, false);
							cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
							camera.setParameters(cameraParameters);
							// Without an activity the camera keeps its default display
							// orientation, and recordingOrientation keeps its previous value.
							if (this.activity != null) {
								adjustCameraDisplay(this.activity, cameraInfo, camera);
							}
							if (surfaceTexture == null) {
								surfaceTexture = new SurfaceTexture(texName);
								surfaceTexture.setOnFrameAvailableListener(this);
							}
						} catch (Exception e) {
							new StringBuilder("Galvera Live FaceCam failed to create surface: ").append(e.getLocalizedMessage()).toString();
						}
					}
					// An IOException from setPreviewTexture or startPreview leaves previewing
					// false, which the next block turns into a release.
					if (camera != null && surfaceTexture != null) {
						try {
							camera.setPreviewTexture(surfaceTexture);
							camera.startPreview();
							previewing = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Releases a camera that opened but never previewed, so it is not held until
					// the next open.
					if (camera != null && !previewing) {
						camera.release();
						camera = null;
					}
				}
			} else {
				// Audio-only mode needs no camera or texture; marking it previewing lets
				// startRecording run with the microphone alone.
				previewing = true;
			}
			// The native side is told on the calling thread, and listeners through
			// SessionStartedNotifier on the UI thread.
			if (previewing) {
				GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStartSession");
				ApiContext.getUiActivity().runOnUiThread(new SessionStartedNotifier(this));
			}
		}
	}

	/**
	 * Latches the newest camera frame into the texture; by SurfaceTexture's contract this must run
	 * on the thread whose GL context owns that texture. Errors are caught and that frame is
	 * skipped.
	 */
	public final void updatePreviewTexture() {
		if (surfaceTexture != null && previewing) {
			try {
				surfaceTexture.updateTexImage();
			} catch (Exception e) {
				new StringBuilder("Galvera Live FaceCam failed to update camera texture: ").append(e.getLocalizedMessage()).toString();
			}
		}
	}

	/**
	 * Publishes the texture transform, the preview aspect ratio and whether the screen is portrait
	 * through the native bridge; does nothing unless previewing.
	 */
	public final void updatePreviewMatrix() {
		if (previewing) {
			if (surfaceTexture != null) {
				surfaceTexture.getTransformMatrix(transformMatrix);
				if (activity != null) {
					// Mirror the texture transform along the axis matching the screen orientation
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Negating entry 0 and swapping the translation between 0 and 1 maps u to
						// 1 - u. For example, an identity transform with [0] = 1 and [12] = 0
						// becomes [0] = -1 and [12] = 1. Any translation other than exactly 1
						// becomes 1.
						transformMatrix[0] = transformMatrix[0] * -1;
						transformMatrix[12] = transformMatrix[12] == 1 ? 0 : 1;
					} else {
						// The same flip is applied to entries 1 and 13 in portrait.
						transformMatrix[1] = transformMatrix[1] * -1;
						transformMatrix[13] = transformMatrix[13] == 1 ? 0 : 1;
					}
				}
				GalveraNativeBridge.setFloatArray("faceCamCameraPreviewTransformMatrix", transformMatrix);
			}
			if (camera != null) {
				try {
					// Passing true makes the ratio long side over short, so 640x480 and 480x640
					// both give about 1.333; orientation travels separately as the portrait flag.
					previewSize = camera.getParameters().getPreviewSize();
					boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					GalveraNativeBridge.setFloat("faceCamCameraPreviewAspectRatio", aspectRatio(previewSize.width, previewSize.height, true));
					GalveraNativeBridge.setBoolean("faceCamCameraPreviewIsPortrait", !isLandscape);
				} catch (Exception e) {
					GalveraLog.error("Failed to update Live FaceCam preview matrix and dimensions: " + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Restarts on the caller's thread only when a pause stopped a live preview and the same UI
	 * activity is current. The flag is cleared after the attempt, whether or not the camera
	 * reopened.
	 */
	@TargetApi(16)
	public final void resumeAfterPause() {
		if (pausedForActivity && previewActivity == ApiContext.getUiActivity()) {
			startSession(false);
			pausedForActivity = false;
		}
	}

	/**
	 * Records whether a preview was live and, if so, stops it on the caller's thread while keeping
	 * previewActivity for the resume check. A second pause before a resume is ignored, so the
	 * first answer is kept.
	 */
	@TargetApi(16)
	public final void pauseForActivity() {
		if (!pausedForActivity) {
			pausedForActivity = previewing;
			if (pausedForActivity) {
				stopCapture(false, false);
			}
		}
	}

	/**
	 * Full stop: clears the pause state and posts the teardown work to the UI thread.
	 */
	public final void stopSession() {
		stopCapture(true, true);
	}

	/**
	 * Does nothing unless previewing. createThread true clears the pause state, and queue chooses
	 * between posting work to the UI thread and running it here. The recorder is stopped first
	 * because it was handed the camera.
	 */
	private void stopCapture(boolean createThread, boolean queue) {
		if (previewing) {
			previewing = false;
			if (createThread) {
				pausedForActivity = false;
				previewActivity = null;
			}
			stopRecording(queue);
			if (queue) {
				ApiContext.getUiActivity().runOnUiThread(new StopSessionRunnable(this));
			} else {
				releaseCamera();
			}
		}
	}

	/**
	 * Stops the preview and detaches the texture before releasing the camera. Dropping
	 * surfaceTexture stops onFrameAvailable from forwarding. The stop notifications go out even
	 * when no camera was open, as in audio-only mode.
	 */
	final void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			try {
				camera.setPreviewTexture(null);
			} catch (IOException e) {
			}
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
		surfaceTexture = null;
		GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStopSession");
		ApiContext.getUiActivity().runOnUiThread(new SessionStoppedNotifier(this));
	}

	public final void startRecording() {
		if (previewing && !recording) {
			// Records into whatever session TrackFactory reports as current; without one, nothing
			// starts and an error is logged.
			MediaStorage session = TrackFactory.getCurrentSession();
			if (session != null) {
				if (session != this.session) {
					this.session = session;
					persistOrigin(getPreviewOrigin(), session);
				}
				try {
					boolean isAudioOnly = isAudioOnlyMode();
					if (!isAudioOnly) {
						// The camera must be unlocked before MediaRecorder.setCamera can take it;
						// audio-only mode has no camera to unlock.
						camera.unlock();
					}
					mediaRecorder = new MediaRecorder();
					if (isAudioOnly) {
						// MediaRecorder requires sources before the output format, encoders and
						// sizes after it, and the output file before prepare; reordering these
						// calls makes it throw.
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					} else {
						mediaRecorder.setCamera(camera);
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
						mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					}
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
					mediaRecorder.setAudioSamplingRate(44100);
					if (!isAudioOnly) {
						mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						mediaRecorder.setOrientationHint(recordingOrientation);
						mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
					}
					// A non-positive maximum disables the duration limit.
					mediaRecorder.setMaxDuration(-1);
					if (isAudioOnly) {
						outputPath = session.getClipPath(ClipSource.MICROPHONE);
					} else {
						outputPath = session.getClipPath(ClipSource.CAMERA);
					}
					mediaRecorder.setOutputFile(outputPath);
					mediaRecorder.prepare();
					// A start failure releases the recorder and leaves recording false; failures
					// during setup or prepare go to the outer catch, which does the same.
					try {
						mediaRecorder.start();
						recording = true;
					} catch (Exception failed) {
						if (mediaRecorder != null) {
							mediaRecorder.release();
							mediaRecorder = null;
						}
						GalveraLog.error("Failed to start Live FaceCam recorder. " + failed.getLocalizedMessage());
					}
				} catch (Exception e1) {
					if (mediaRecorder != null) {
						mediaRecorder.release();
						mediaRecorder = null;
					}
					GalveraLog.error("Unable to initialize Live FaceCam recorder. " + e1.getLocalizedMessage());
				}
			} else {
				GalveraLog.error("No session");
			}
		}
	}

	/**
	 * recording is cleared at once, so a repeated call does nothing; queue posts
	 * StopRecordingRunnable to the UI thread instead of releasing here.
	 */
	public final void stopRecording(boolean queue) {
		if (recording) {
			recording = false;
			if (queue) {
				ApiContext.getUiActivity().runOnUiThread(new StopRecordingRunnable(this));
			} else {
				releaseRecorder();
			}
		}
	}

	/**
	 * Stop, reset and release each have their own catch, so one failure does not skip the rest.
	 * MediaRecorder.stop throws when no valid data was recorded, so the partial file is deleted.
	 */
	final void releaseRecorder() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (Exception localRuntimeException) {
				File file = new File(outputPath);
				if (file.exists()) {
					file.delete();
				}
				GalveraLog.error("Live FaceCam stop failed : " + localRuntimeException.getLocalizedMessage());
			}
			try {
				mediaRecorder.reset();
			} catch (Exception localRuntimeException) {
				GalveraLog.error("Live FaceCam reset failed : " + localRuntimeException.getLocalizedMessage());
			}
			try {
				mediaRecorder.release();
			} catch (Exception localRuntimeException) {
				GalveraLog.error("Release failed : " + localRuntimeException.getLocalizedMessage());
			}
			mediaRecorder = null;
			outputPath = null;
		}
	}

	/**
	 * ReadyCheckRunnable sleeps while polling, so it runs on a new thread; its result returns to
	 * the UI thread as an event.
	 */
	public final void checkRecordingSupport() {
		new Thread(new ReadyCheckRunnable(this)).start();
	}

	public static boolean isFaceCamSupported() {
		// Needs the face cam feature, a camera and recording support together.
		if (FeatureSupport.isFaceCamFeatureAvailable() && FeatureSupport.isCameraAvailable() && isRecordingSupported()) {
			return true;
		}
		return false;
	}

	public static boolean isRecordingSupported() {
		if (FeatureSupport.isRecordingFeatureAvailable() && FeatureSupport.isRecordingApiAvailable()) {
			return true;
		}
		return false;
	}

	public static boolean isFaceCamEnabled() {
		return FeatureSupport.isFaceCamEnabled();
	}

	/**
	 * Returns true whenever face cam is unsupported, regardless of the audioOnly setting.
	 */
	private boolean isAudioOnlyMode() {
		if (isFaceCamSupported()) {
			return audioOnly;
		}
		return true;
	}

	public final boolean isPreviewing() {
		return previewing;
	}

	public final boolean isNativeSupported() {
		return nativeSupported;
	}

	/**
	 * Converts the recorder's peak amplitude to dB relative to full scale 32767. A peak of 3277
	 * gives 20 * log10(0.1) = -20 dB, 32767 gives 0 dB and 0 gives negative infinity. Returns -100
	 * unless metering is on and a recording is running. getMaxAmplitude reports the peak since its
	 * previous call, so each reading covers the interval since the last one.
	 */
	public final float getAudioLevel() {
		if (meteringEnabled && mediaRecorder != null && recording) {
			double amplitude = (float) mediaRecorder.getMaxAmplitude() / 32767.0;
			return (float) (20.0 * Math.log10(amplitude));
		} else {
			return -100.0f;
		}
	}

	public final float getMicrophoneLevelDb() {
		return getAudioLevel();
	}

	public final void setMeteringEnabled(boolean meteringEnabled) {
		this.meteringEnabled = meteringEnabled;
	}

	public final boolean isMeteringEnabled() {
		return meteringEnabled;
	}

	public final void setAudioOnly(boolean enabled) {
		audioOnly = enabled;
	}

	public final boolean isAudioOnly() {
		return audioOnly;
	}

	/**
	 * Preview layout values live in native bridge keys; the getters fall back to visible, side
	 * width 256, border width 2 and position 64, 64.
	 */
	public static void setPreviewVisible(boolean visible) {
		GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
	}

	public static boolean isPreviewVisible() {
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

	public static void setPreviewPositionX(int position) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionX", position);
	}

	public static int getPreviewPositionX() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
	}

	public static void setPreviewPositionY(int position) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionY", position);
	}

	public static int getPreviewPositionY() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
	}

	/**
	 * The codes TOP_LEFT 0, TOP_RIGHT 1, BOTTOM_LEFT 2 and BOTTOM_RIGHT 3 must match
	 * originFromInt. A null origin throws NullPointerException from the switch.
	 */
	public final void setPreviewOrigin(GalveraFaceCamPreviewOrigin origin) {
		int value = 0;
		switch (origin) {
		case BOTTOM_LEFT:
			value = 2;
			break;
		case BOTTOM_RIGHT:
			value = 3;
			break;
		case TOP_RIGHT:
			value = 1;
			break;
		case TOP_LEFT:
		default:
			break;
		}
		GalveraNativeBridge.setInt("faceCamPreviewOrigin", value);
		// While recording, the new corner is also written into the session metadata.
		if (recording && session != null) {
			persistOrigin(getPreviewOrigin(), session);
		}
	}

	public static GalveraFaceCamPreviewOrigin getPreviewOrigin() {
		int value = GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0);
		return originFromInt(value);
	}

	/**
	 * Stored as r, g, b, a floats; getPreviewBorderColor reads them back in the same order.
	 */
	public static void setPreviewBorderColor(GalveraFaceCamColor value) {
		GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", new float[] { value.r, value.g, value.b, value.a });
	}

	public static GalveraFaceCamColor getPreviewBorderColor() {
		// Starts as opaque white and is handed to the bridge to fill.
		float[] value = new float[] { 1, 1, 1, 1 };
		GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", value);
		return new GalveraFaceCamColor(value[0], value[1], value[2], value[3]);
	}

	public static void setTargetTextureId(int textureId) {
		GalveraNativeBridge.setInt("faceCamTargetTextureId", textureId);
	}

	public static void setTargetTextureWidth(int width) {
		GalveraNativeBridge.setInt("faceCamTargetTextureWidth", width);
	}

	public static void setTargetTextureHeight(int height) {
		GalveraNativeBridge.setInt("faceCamTargetTextureHeight", height);
	}

	/**
	 * Inverse of the codes in setPreviewOrigin; unknown values fall back to TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromInt(int value) {
		switch (value) {
		case 2:
			return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
		case 3:
			return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
		case 1:
			return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
		case 0:
		default:
			return GalveraFaceCamPreviewOrigin.TOP_LEFT;
		}
	}

	/**
	 * Writes the corner name under camera_corner into the session metadata. A null session is
	 * ignored, and failures from building or storing the JSON are swallowed.
	 */
	public static void persistOrigin(GalveraFaceCamPreviewOrigin origin, MediaStorage session) {
		if (session != null) {
			String converted = null;
			switch (origin) {
			case BOTTOM_LEFT:
				converted = "BottomLeft";
				break;
			case BOTTOM_RIGHT:
				converted = "BottomRight";
				break;
			case TOP_RIGHT:
				converted = "TopRight";
				break;
			case TOP_LEFT:
				converted = "TopLeft";
				break;
			}
			if (converted != null) {
				try {
					JSONObject userData = new JSONObject();
					userData.put("camera_corner", converted);
					session.updateMetadata(userData);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads camera_corner back from the current session's metadata; no session, no key or a null
	 * value gives TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin loadSavedOrigin() {
		MediaStorage session = TrackFactory.getCurrentSession();
		if (session != null) {
			JSONObject metadata = session.getMetadata();
			if (metadata != null && metadata.has("camera_corner") ) {
				String origin = null;
				try {
					origin = (String)metadata.get("camera_corner");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (origin != null) {
					return originFromName(origin);
				}
			}
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}

	/**
	 * Case-sensitive match on the names persistOrigin writes; anything else, including null, gives
	 * TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin originFromName(String origin) {
		if (origin != null) {
			if (origin.equals("BottomLeft")) {
				return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			}
			if (origin.equals("BottomRight")) {
				return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			}
			if (origin.equals("TopLeft")) {
				return GalveraFaceCamPreviewOrigin.TOP_LEFT;
			}
			if (origin.equals("TopRight")) {
				return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			}
		}
		return GalveraFaceCamPreviewOrigin.TOP_LEFT;
	}

	/**
	 * True divides the longer side by the shorter, and false the shorter by the longer, so 640 and
	 * 480 give about 1.333 or 0.75. A zero side gives infinity or 0, and two zero sides give NaN.
	 */
	public static float aspectRatio(int w, int h, boolean largestIsWidth) {
	    if (largestIsWidth) {
	        float widthOverHeight = (float)Math.max(w, h) / Math.min(w, h);
	        return widthOverHeight;
	    }
	    else {
	        float heightOverWidth = (float)Math.min(w, h) / Math.max(w, h);
	        return heightOverWidth;
	    }
	}

	/**
	 * For a front camera, sensor orientation 270 with display rotation 90 gives
	 * recordingOrientation (270 + 90) % 360 = 0 and displayOrientation 0; with rotation 0 it gives
	 * recording 270 and display 90. For a back camera, orientation 90 with rotation 90 gives (90 -
	 * 90 + 360) % 360 = 0 for both. Any RuntimeException is swallowed.
	 */
	private void adjustCameraDisplay(Activity activity, CameraInfo camInfo, Camera camera) {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			int degrees=0;        
	        switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	        }

	        if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
	            displayOrientation = (camInfo.orientation + degrees) % 360;
	            recordingOrientation = displayOrientation;
	            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
	        } else {  // back-facing
	            displayOrientation = (camInfo.orientation - degrees + 360) % 360;
	            recordingOrientation = displayOrientation;
	        }
	        camera.setDisplayOrientation(displayOrientation);
		} catch(RuntimeException rex) {
		}
	}
}
