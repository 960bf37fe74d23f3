/*
 * Declares, as abstract methods only, the operations the static Galvera facade delegates to, with
 * no fields or shared state of its own. A concrete subclass such as GalveraSdk must supply every
 * method. Each Galvera method calls exactly one of them with its arguments unchanged.
 */
package com.galvera.Galvera;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contract that Galvera forwards to. Galvera creates GalveraSdk only on API 14 to 23 and
 * otherwise never calls these methods.
 */
public abstract class GalveraBackend {

	public abstract boolean 		isSupported();

	public abstract void 			configureGalvera(String clientID, String clientSecret, String redirectURI);

	public abstract boolean 		initGalvera(IGalveraListener listener, Activity activity);

	public abstract boolean 		canBeShown();

	public abstract boolean 		canShowSharing();

	public abstract boolean 		showGalveraSharing();

	public abstract boolean 		showGalveraSharingModal();

	public abstract boolean 		showGalvera();

	/**
	 * Reached through Galvera.showGalvera(String).
	 */
	public abstract boolean 		showGalveraPage(String page);

	public abstract boolean 		hideGalvera();

	public abstract void 			playLastRecording();

	public abstract void 			playVideo(int videoId);

	public abstract void 			playVideo(JSONObject videoInfoJSON);

	public abstract void 			playVideo(String videoIdUrlJSON);

	/**
	 * Galvera returns this value directly, so a null from an implementation reaches callers the
	 * same way as the no-backend fallback.
	 */
	public abstract String 			getAccessToken();

	/**
	 * The three overloads take the same developer data as a raw Map, a JSONObject or a JSON
	 * string; each Galvera overload routes to the one whose parameter type matches.
	 */
	public abstract void 			mergeSessionDeveloperData(Map dataMap);

	public abstract void 			mergeSessionDeveloperData(JSONObject dataObject);

	public abstract void 			mergeSessionDeveloperData(String dataJSON);

	public abstract boolean 		isRecordingSupported();

	public abstract boolean 		isRecording();

	public abstract boolean 		isPaused();

	public abstract boolean 		snapshotRenderbuffer();

	public abstract void 			startRecording();

	public abstract void 			stopRecording();

	public abstract void 			pauseRecording();

	public abstract void 			resumeRecording();

	/**
	 * These setters return void, so an implementation has no way to report a rejected value back
	 * through this contract.
	 */
	public abstract void 			setTargetFPS(int fps);

	public abstract void 			setMotionFactor(int factor);

	public abstract void 			setMaxRecordingMinutesLength(int minutes);

	public abstract void 			setMaxRecordingSecondsLength(int seconds);

	/**
	 * This and setDisableSingleCoreDevices take int flags, so each implementation decides how zero
	 * and nonzero values are read.
	 */
	public abstract void 			setLowMemoryDevice(int value);
	
	public abstract void 			setDisableSingleCoreDevices(int value);
	
	public abstract boolean 		isSingleCoreDevice();

	public abstract void 			takeThumbnail();

	public abstract void 			setThumbnailTargetTextureId(int textureId);

	public abstract void 			setThumbnailTargetTextureWidth(int width);

	public abstract void 			setThumbnailTargetTextureHeight(int height);

	/**
	 * Galvera passes its seconds argument as the first parameter and its length argument as the
	 * second.
	 */
	public abstract void 			autoRecordForSeconds(int triggerDurationSeconds, int recordDurationSeconds);

	public abstract void 			setTheme(HashMap dataMap);
	
	public abstract void 			setAudioResamplerQuality(int quality);
}
