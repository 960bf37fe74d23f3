package com.galvera.Galvera.unity;

import android.app.Activity;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.recording.session.Session;
import com.galvera.Galvera.recording.session.SessionManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class GalveraUnity3DWrapper.
 */
public class GalveraUnity3DWrapper implements IGalveraListener {

	/** Holder for UnityPlayer UnitySendMessage method */
	private static Method unitySendMessageMethod = null;

	/** Flag for telling if reflection has been initialized already */
	private static Boolean reflectionInitialized = false;

	/** Flag for telling if init Galvera has been already called */
	private static Boolean galveraInitialized = false;

	/** Default Unity3D Galvera object name in scene */
	private static String unityObjectName = "Galvera";

	/**
	 * Instantiates a new GalveraUnity3DWrapper
	 */
	public GalveraUnity3DWrapper() {
		// reflectionInitialized and unitySendMessageMethod are static, so only the first wrapper
		// created resolves the method and later instances reuse it.
		if (!reflectionInitialized) {
			// The flag is set before the lookup, so a failed lookup is never retried, not even by
			// a new instance.
			reflectionInitialized = true;
			try {
				// Reflection preparation to get UnityPlayer:s UnitySendMessage
				// method
				Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
				// UnitySendMessage is looked up by reflection, so this class loads and runs
				// without the Unity player on the classpath; a missing class or method is only
				// logged.
				unitySendMessageMethod = cls.getDeclaredMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
			} catch (Exception e) {
				GalveraLog.warning("Error getting class or method of com.unity3d.player.UnityPlayer, method UnitySendMessage(string, string, string). " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Inits the galvera.
	 * 
	 * @param activity
	 *            the activity to use Galvera in
	 * @param clientId
	 *            the client id
	 * @param clientSecret
	 *            the client secret
	 * @param redirectURL
	 *            the redirect url
	 */
	public void initGalvera(Activity activity, String clientId, String clientSecret, String redirectURL) {
		// Only the first call configures and initializes Galvera; later calls do nothing, even
		// with a different activity or different client credentials.
		if (!galveraInitialized) {
			galveraInitialized = true;
			// Configuration comes before init so the client credentials are already in place when
			// init runs.
			Galvera.configureGalvera(clientId, clientSecret, redirectURL);
			// This wrapper registers itself as the listener, so every Galvera callback below
			// reaches Unity through sendMessageToUnity3D.
			Galvera.initGalvera(this, activity);
		}
	}

	/**
	 * Checks if Galvera is supported.
	 * 
	 * @return true, if Galvera is supported
	 */
	public boolean isSupported() {
		return Galvera.isSupported();
	}

	/**
	 * Can Galvera be shown.
	 * 
	 * @return true, if Galvera view can be shown
	 */
	public boolean canBeShown() {
		return Galvera.canBeShown();
	}

	/**
	 * Shows Galvera.
	 * 
	 * @return true, if showing view went ok
	 */
	public boolean showGalvera() {
		return Galvera.showGalvera();
	}

	/**
	 * Shows specific Galvera view.
	 * 
	 * @param type
	 *            view type
	 * @return true, if succesful
	 */
	public boolean showGalvera(String type) {
		return Galvera.showGalvera(type);
	}

	/**
	 * Hides Galvera view.
	 * 
	 * @return true, if hiding view went ok
	 */
	public boolean hideGalvera() {
		return Galvera.hideGalvera();
	}

	/**
	 * Shows sharing modal.
	 */
	public void showSharingModal() {
		Galvera.showGalveraSharingModal();
	}

	/**
	 * Gets the access token.
	 * 
	 * @return the access token
	 */
	public String getAccessToken() {
		return Galvera.getAccessToken();
	}

	/**
	 * Plays the last Galvera recording
	 */
	public void playLastRecording() {
		Galvera.playLastRecording();
	}

	/**
	 * Play video with clientURL
	 * 
	 * @param url
	 *            the client url
	 */
	public void playVideoWithURL(final String url) {
		Galvera.playVideo(url);
	}

	/**
	 * Play video with JSONObject in String
	 * 
	 * @param dict
	 *            the string to convert to json object
	 */
	public void playVideoWithDictionary(final String dict) {
		// Malformed JSON is caught and the message is built but never logged or sent, so a bad
		// dictionary string leaves no trace and plays nothing.
		JSONObject json_obj = null;
		try {
			json_obj = new JSONObject(dict);
			Galvera.playVideo(json_obj);
		} catch (JSONException e) {
			final String msg = "String to JSONObject conversion failed (playVideoWithDictionary): " + e.getMessage();
		}
	}

	/**
	 * Sets the metadata.
	 * 
	 * @param metadata
	 *            the metadata in JSONObject format
	 */
	public void setMetadata(final String metadata) {
		Galvera.mergeSessionDeveloperData(metadata);
	}

	/**
	 * Checks if is recording supported.
	 * 
	 * @return true, if recording supported
	 */
	public boolean isRecordingSupported() {
		return Galvera.isRecordingSupported();
	}

	/**
	 * Checks if is recording.
	 * 
	 * @return true, if is recording
	 */
	public boolean isRecording() {
		return Galvera.isRecording();
	}

	/**
	 * Checks if is paused.
	 * 
	 * @return true, if is paused
	 */
	public boolean isPaused() {
		return Galvera.isPaused();
	}

	/**
	 * Snapshot renderbuffer
	 */
	public boolean snapshotRenderbuffer() {
		return Galvera.snapshotRenderbuffer();
	}

	/**
	 * Start recording
	 */
	public void startRecording() {
		Galvera.startRecording();
	}

	/**
	 * Stop recording.
	 */
	public void stopRecording() {
		Galvera.stopRecording();
	}

	/**
	 * Pause recording.
	 */
	public void pauseRecording() {
		Galvera.pauseRecording();
	}

	/**
	 * Resume recording.
	 */
	public void resumeRecording() {
		Galvera.resumeRecording();
	}

	/**
	 * Sets the target fps.
	 * 
	 * @param targetFPS
	 *            the new target fps
	 */
	public void setTargetFPS(final int targetFPS) {
		Galvera.setTargetFPS(targetFPS);
	}

	/**
	 * Sets the motion factor.
	 * 
	 * @param motionFactor
	 *            the new motion factor
	 */
	public void setMotionFactor(final int motionFactor) {
		Galvera.setMotionFactor(motionFactor);
	}

	/**
	 * Sets the maximum recording length in minutes.
	 * 
	 * @param maxLength
	 *            the new maximum recording length in minutes
	 */
	public void setMaxRecordingMinutesLength(final int maxLength) {
		Galvera.setMaxRecordingMinutesLength(maxLength);
	}

	/**
	 * Sets the low memory device mode.
	 * 
	 * @param lowMemory
	 *            the new low memory mode
	 */
	public void setLowMemoryDevice(final int lowMemory) {
		Galvera.setLowMemoryDevice(lowMemory);
	}

	/**
	 * Sets the disable single core devices.
	 * 
	 * @param disabled
	 *            the disabled flag
	 */
	public void setDisableSingleCoreDevices(final int disabled) {
		Galvera.setDisableSingleCoreDevices(disabled);
	}

	/**
	 * Gets the user interface idiom.
	 * 
	 * @return 0 on small phones, otherwise 1
	 */
	public int getUserInterfaceIdiom() {
		// Small phones map to 0 and everything else to 1.
		return (SystemInfo.isSmallPhone() ? 0 : 1);
	}

	/**
	 * Gets the single core device mode.
	 * 
	 * @return true, if successful
	 */
	public boolean isSingleCoreDevice() {
		return Galvera.isSingleCoreDevice();
	}

	/**
	 * Creates the thumbnail.
	 */
	public void takeThumbnail() {
		Galvera.takeThumbnail();
	}

	/**
	 * Sets the thumbnail width.
	 * 
	 * @param width
	 *            the new thumbnail width
	 */
	public void setThumbnailWidth(final int width) {
		Galvera.setThumbnailWidth(width);
	}

	/**
	 * Sets the thumbnail target texture id.
	 * 
	 * @param texId
	 *            the new thumbnail target texture id
	 */
	public void setThumbnailTargetTextureId(final int texId) {
		Galvera.setThumbnailTargetTextureId(texId);
	}

	/**
	 * Sets the thumbnail target texture width.
	 * 
	 * @param width
	 *            the new thumbnail target texture width
	 */
	public void setThumbnailTargetTextureWidth(final int width) {
		Galvera.setThumbnailTargetTextureWidth(width);
	}

	/**
	 * Sets the thumbnail target texture height.
	 * 
	 * @param height
	 *            the new thumbnail target texture height
	 */
	public void setThumbnailTargetTextureHeight(final int height) {
		Galvera.setThumbnailTargetTextureHeight(height);
	}

	/**
	 * Authorize user.
	 */
	public void authorizeUser() {
		Galvera.authorizeUser();
	}

	/**
	 * De-authorize user.
	 */
	public void deauthorizeUser() {
		Galvera.deauthorizeUser();
	}

	/**
	 * Uploads with the given client data
	 * 
	 * @param metadata
	 *            the metadata in JSONObject format
	 */
	public void uploadWithClientData(final String metadata) {
		Galvera.uploadWithClientData(metadata);
	}

	/*
	 * Galvera callback implementation
	 */

	@Override
	public void onGalveraShown() {
		/* not used */
	}

	@Override
	public void onGalveraHidden() {
		// Events with no data send an empty string as the value, never null.
		sendMessageToUnity3D("GalveraHidden", "");
	}

	@Override
	public void onGalveraReadyForRecording(final int enabled) {
		// The payload is JSON built by hand, so the int flag arrives as a number, e.g. {
		// "enabled":1 }.
		sendMessageToUnity3D("GalveraReadyForRecording", "{ \"enabled\":" + enabled + " }");
	}

	@Override
	public void onGalveraRecordingStarted() {
		sendMessageToUnity3D("GalveraRecordingStarted", "");
	}

	@Override
	public void onGalveraRecordingStopped() {
		sendMessageToUnity3D("GalveraRecordingStopped", "");
	}

	@Override
	public void onGalveraFaceCamSessionStarted() {
		sendMessageToUnity3D("GalveraFaceCamSessionStarted", "");
	}

	@Override
	public void onGalveraFaceCamRecordingPermission(final int granted) {
		sendMessageToUnity3D("GalveraFaceCamRecordingPermission", "{ \"granted\":" + granted + " }");
	}

	@Override
	public void onGalveraFaceCamSessionStopped() {
		sendMessageToUnity3D("GalveraFaceCamSessionStopped", "");
	}

	@Override
	public void onGalveraUploadDidStart(final int videoId) {
		sendMessageToUnity3D("GalveraUploadDidStart", "{ \"videoId\":" + videoId + " }");
	}

	@Override
	public void onGalveraUploadDidProgress(final int videoId, final double progress) {
		// The double is concatenated with Java's default formatting, e.g. 0.5 gives
		// "progress":0.5; NaN or Infinity would give text that is not valid JSON.
		sendMessageToUnity3D("GalveraUploadDidProgress", "{ \"videoId\":" + videoId + ",\"progress\":" + progress + " }");
	}

	@Override
	public void onGalveraUploadDidComplete(final int videoId) {
		sendMessageToUnity3D("GalveraUploadDidComplete", "{ \"videoId\":" + videoId + " }");
	}

	@Override
	public void onGalveraThumbnailReadyAtFilePath(final String filepath) {
		// The path goes in unescaped, so a quote or backslash in it produces invalid JSON on the
		// Unity side.
		sendMessageToUnity3D("GalveraThumbnailReadyAtFilePath", "{ \"thumbnailFilePath\":\"" + filepath + "\" }");
	}

	@Override
	public void onGalveraThumbnailReadyAtTextureId(final int textureId, final int portrait) {
		sendMessageToUnity3D("GalveraThumbnailReadyAtTextureId", "{ \"textureId\":" + textureId + ", \"portrait\":" + portrait + " }");
	}

	@Override
	public void onGalveraAccountDidChange() {
		sendMessageToUnity3D("GalveraAccountDidChange", "");
	}

	/**
	 * Sends the thumbnail path of the latest recording to Unity3D, or a
	 * failure message if it is not available
	 */
	public void getLastThumbnail() {
		// Unlike the listener callbacks, this one sends a plain path or a plain error text to
		// Unity, not JSON.
		Session session = SessionManager.getLatestSession();
		if (session != null) {
			String thumbnailPath = session.getThumbnailPath();
			if (thumbnailPath != null) {
				sendMessageToUnity3D("GalveraThumbnailCreated", thumbnailPath);
			} else {
				sendMessageToUnity3D("GalveraThumbnailCreationFailed", "Could not get thumbnail from recording. Consider saving a thumbnail first.");
			}
		} else {
			sendMessageToUnity3D("GalveraThumbnailCreationFailed", "No recording available");
		}
	}

	/**
	 * Sends message to Unity3D
	 * 
	 * @param callbackName
	 *            the callback name specified in Unity3D
	 * @param callbackValue
	 *            the callback value
	 */
	public void sendMessageToUnity3D(final String callbackName, final String callbackValue) {
		// A null value becomes an empty string, so Unity always receives a non-null string.
		final String message = callbackValue != null ? callbackValue : "";
		if (unitySendMessageMethod == null) {
			GalveraLog.error("Cannot send message to Unity3D. Method is null");
		} else {
			// Uses reflection to send messages to Unity Player
			try {
				// The receiver is null because UnitySendMessage is static. Messages always go to
				// the object named by unityObjectName.
				unitySendMessageMethod.invoke(null, unityObjectName, callbackName, message);
			} catch (Exception e) {
				GalveraLog.error("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
			}
		}
	}
}
