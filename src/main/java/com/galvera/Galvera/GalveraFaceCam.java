/*
 * Wraps a single shared FaceCam as an instance API: the constructor creates it on API 18 and above
 * and publishes it to GalveraNativeBridge. Every method afterwards forwards to it. When FaceCam
 * was never created, setters do nothing and getters return fixed fallbacks: false, 0, -100.0f,
 * null, or RECORD_VIDEO. Several methods forward to differently named FaceCam methods, so the
 * mapping, not the name, defines what each one reports.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.facecam.FaceCam;

/** This class provides a controller for the Galvera FaceCam feature that is accessible from the Galvera class.
 * @see com.galvera.Galvera.Galvera#FaceCam */
public class GalveraFaceCam {
	
	/**
	 * Static, so all GalveraFaceCam instances share one FaceCam. It stays null below API 18.
	 */
	private static FaceCam implementation = null;
	
	public GalveraFaceCam() {
		// The null check means only the first instance on a supported API level builds FaceCam;
		// later instances reuse it and leave the bridge field untouched, so the bridge and every
		// wrapper point at the same object. Below API 18 neither field is written.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && implementation == null) {
			implementation = new FaceCam();
			GalveraNativeBridge.galveraLiveFaceCamImpl = implementation;
		}
	}
	
	/** Starts a recording session. */
	public void startSession() {
		if (implementation != null) {
			implementation.start();
		}
	}
	
	/**
	 * Stops the created recording session.
	 */
	public void stopSession() {
		if (implementation != null) {
			implementation.stop();
		}
	}
	
	/**
	 * Reads isCapturing, so it reflects FaceCam's own capture state rather than whether
	 * startSession was called on this wrapper.
	 */
	public boolean isSessionRunning() {
		if (implementation != null) {
			return implementation.isCapturing();
		} else {
			return false;
		}
	}
	
	/**
	 * Reads FaceCam.isReady; requestRecordingPermission below calls initializeAsync and returns
	 * nothing, so this getter is the only result this class exposes for that request.
	 */
	public boolean isRecordingPermissionGranted() {
		if (implementation != null) {
			return implementation.isReady();
		} else {
			return false;
		}
	}
	
	public void requestRecordingPermission() {
		if (implementation != null) {
			implementation.initializeAsync();
		}
	}
	
	public boolean isVideoRecordingSupported() {
		if (implementation != null) {
			return implementation.canRecordVideo();
		} else {
			return false;
		}
	}
	
	public boolean isAudioRecordingSupported() {
		if (implementation != null) {
			return implementation.canRecordAudio();
		} else {
			return false;
		}
	}
	
	public void setRecordingMode(RecordMode mode) {
		if (implementation != null) {
			implementation.setRecordMode(mode);
		}
	}
	
	/**
	 * The fallback here is a real mode rather than null, unlike getPreviewOrigin and
	 * getPreviewBorderColor.
	 */
	public RecordMode getRecordingMode() {
		if (implementation != null) {
			return implementation.getRecordMode();
		} else {
			return RecordMode.RECORD_VIDEO;
		}
	}
	
	/**
	 * Passes audioOnly straight to setCameraDisabled, so true disables the camera; getAudioOnly
	 * reads it back through isCameraDisabled.
	 */
	public void setAudioOnly(boolean audioOnly) {
		if (implementation != null) {
			implementation.setCameraDisabled(audioOnly);
		}
	}
	
	public boolean getAudioOnly() {
		if (implementation != null) {
			return implementation.isCameraDisabled();
		} else {
			return false;
		}
	}
	
	public void setMonitorAudioLevels(boolean enable) {
		if (implementation != null) {
			implementation.setAudioMetering(enable);
		}
	}
	
	public boolean getMonitorAudioLevels() {
		if (implementation != null) {
			return implementation.isAudioMeteringEnabled();
		} else {
			return false;
		}
	}
	
	/**
	 * @return Volume level in db. Returns -100.0f if FaceCam is not available.
	 */
	public float getAudioPeakLevel() {
		// Peak reads getAudioLevelDb while getAudioPowerLevel reads getAudioLevel, so the two
		// differ only in which FaceCam reading they return.
		if (implementation != null) {
			return implementation.getAudioLevelDb();
		} else {
			return -100.0f;
		}
	}
	
	/**
	 * @return Volume level in db. Returns -100.0f if FaceCam is not available.
	 */
	public float getAudioPowerLevel() {
		if (implementation != null) {
			return implementation.getAudioLevel();
		} else {
			return -100.0f;
		}
	}
	
	/**
	 * Answers with FaceCam.isSupported; no other check is made here.
	 */
	public boolean isHeadphonesPluggedIn() {
		if (implementation != null) {
			return implementation.isSupported();
		} else {
			return false;
		}
	}
	
	public void setPreviewVisible(boolean visible) {
		if (implementation != null) {
			implementation.setPreviewVisible(visible);
		}
	}
	
	public boolean getPreviewVisible() {
		if (implementation != null) {
			return implementation.isPreviewVisible();
		} else {
			return false;
		}
	}
	
	public void setPreviewSideWidth(int width) {
		if (implementation != null) {
			implementation.setPreviewSideWidth(width);
		}
	}
	
	/**
	 * The 0 fallback for these int getters is also a value a caller might set, so a 0 alone does
	 * not show that FaceCam is missing.
	 */
	public int getPreviewSideWidth() {
		if (implementation != null) {
			return implementation.getPreviewSideWidth();
		} else {
			return 0;
		}
	}
	
	public void setPreviewBorderWidth(int width) {
		if (implementation != null) {
			implementation.setPreviewBorderWidth(width);
		}
	}
	
	public int getPreviewBorderWidth() {
		if (implementation != null) {
			return implementation.getPreviewBorderWidth();
		} else {
			return 0;
		}
	}
	
	public void setPreviewPositionX(int positionX) {
		if (implementation != null) {
			implementation.setPreviewPositionX(positionX);
		}
	}
	
	public int getPreviewPositionX() {
		if (implementation != null) {
			return implementation.getPreviewPositionX();
		} else {
			return 0;
		}
	}
	
	public void setPreviewPositionY(int positionY) {
		if (implementation != null) {
			implementation.setPreviewPositionY(positionY);
		}
	}
	
	public int getPreviewPositionY() {
		if (implementation != null) {
			return implementation.getPreviewPositionY();
		} else {
			return 0;
		}
	}
	
	public void setPreviewOrigin(GalveraFaceCamPreviewOrigin previewOrigin) {
		if (implementation != null) {
			implementation.setPreviewOrigin(previewOrigin);
		}
	}
	
	/**
	 * Returns null when FaceCam is missing, as getPreviewBorderColor does, so callers need a null
	 * check before using the result.
	 */
	public GalveraFaceCamPreviewOrigin getPreviewOrigin() {
		if (implementation != null) {
			return implementation.getPreviewOrigin();
		} else {
			return null;
		}
	}
	
	public void setPreviewBorderColor(GalveraFaceCamColor color) {
		if (implementation != null) {
			implementation.setPreviewBorderColor(color);
		}
	}
	
	public GalveraFaceCamColor getPreviewBorderColor() {
		if (implementation != null) {
			return implementation.getPreviewBorderColor();
		} else {
			return null;
		}
	}
	
	/**
	 * Target texture id, width and height are write-only here: no getters exist, and each value
	 * goes to FaceCam on its own call.
	 */
	public void setTargetTextureId(int textureId) {
		if (implementation != null) {
			implementation.setTargetTextureId(textureId);
		}
	}
	
	public void setTargetTextureWidth(int width) {
		if (implementation != null) {
			implementation.setTargetTextureWidth(width);
		}
	}
	
	public void setTargetTextureHeight(int height) {
		if (implementation != null) {
			implementation.setTargetTextureHeight(height);
		}
	}
}
