/*
 * Connects the Galvera SDK to a Unity game. Unity-callable methods forward to static Galvera and
 * Galvera.FaceCam calls, converting integer codes into enum values where needed. The listener
 * callbacks turn SDK events into UnitySendMessage calls whose payloads are JSON strings or plain
 * text. Two static values are shared by every instance and read by sendMessageToUnity3D: the
 * reflected method, looked up in the constructor, and the target game object name, set by the
 * first initGalvera call. An instance must therefore be constructed before any message can be
 * delivered; initGalvera hands this wrapper, an IGalveraListener, to Galvera.initGalvera together
 * with the Activity.
 */
package com.galvera.Galvera.unity;

import android.app.Activity;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.RecordMode;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;

import java.lang.reflect.Method;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the Galvera API to Unity: most methods pass straight through, and listener callbacks
 * are forwarded as UnitySendMessage calls carrying JSON strings.
 */
public class GalveraUnity3DWrapper implements IGalveraListener {
	/**
	 * Stays null until the constructor's lookup succeeds; while it is null, every message is
	 * dropped with a warning.
	 */
	private static Method unitySendMethod = null;
	/**
	 * The negation auto-unboxes this Boolean. The flag is set by the first constructor whether or
	 * not the lookup succeeds, so a failed lookup is never retried.
	 */
	private static Boolean initialized = false;
	/**
	 * Static, so the SDK is configured and initialized at most once for the lifetime of this
	 * class, however many wrappers exist.
	 */
	private static Boolean galveraInitialized = false;

	/**
	 * Messages sent before initGalvera runs go to this default name.
	 */
	private static String gameObjectName = "Galvera";
	
	public GalveraUnity3DWrapper ()
	{
		// The flag and unitySendMethod are static, so only the first instance looks up the method
		// and later instances reuse it.
		if (!initialized) {
			initialized = Boolean.valueOf(true);

			try {
				// Looked up by reflection so this class loads even without the Unity player
				// classes; on failure the error is logged and messages are later skipped.
				Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
				// getDeclaredMethod needs the exact parameter list of three Strings; any other
				// signature throws NoSuchMethodException, which the catch below handles.
				unitySendMethod = unityClass.getDeclaredMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
			} catch (Exception e) {
				// The failure is only logged. The constructor still completes, the pass-through
				// methods keep working, and only Unity messaging is lost.
				GalveraLog.error("Error getting class or method of com.unity3d.player.UnityPlayer, method UnitySendMessage(string, string, string). " + e.getLocalizedMessage());
			}
		}
	}
	
	public void initGalvera (Activity context, String clientId, String clientSecret, String redirectURI) {
		// Uses "Galvera", the same name the static field starts with, so the target object is
		// unchanged for callers using this overload.
		initGalvera(context, clientId, clientSecret, redirectURI, "Galvera");
	}

	public void initGalvera (Activity context, String clientId, String clientSecret, String redirectURI, String unityGameObject) {
		// Only the first call takes effect; a later call with a different game object name is
		// ignored.
		if (!galveraInitialized) {
			// Set before the SDK calls, so if configureGalvera or initGalvera throws, a later call
			// still does nothing and does not retry.
			galveraInitialized = true;
			// Stored statically so every instance sends its messages to this game object.
			gameObjectName = unityGameObject;
			Galvera.configureGalvera(clientId, clientSecret, redirectURI);
			Galvera.initGalvera(this, context);
		}
	}
	
	public boolean isSupported()
	{
		return Galvera.isSupported();
	}
	
	public boolean canBeShown()
	{
		return Galvera.canBeShown();
	}
	
	public boolean showGalvera()
	{
		return Galvera.showGalvera();
	}
	
	public boolean showGalvera(String category)
	{
		return Galvera.showGalvera(category);
	}
	
	public boolean hideGalvera()
	{
		return Galvera.hideGalvera();
	}
	
	public void showSharingModal()
	{
		Galvera.showGalveraSharingModal();
	}
	
	public String getAccessToken()
	{
		return Galvera.getAccessToken();
	}
	
	public void playLastRecording()
	{
		Galvera.playLastRecording();
	}

	public void playVideoWithURL(String videoURL) {
		Galvera.playVideo(videoURL);
	}

	public void playVideoWithDictionary(String json) {
		// Malformed JSON is swallowed and no video is played.
		try {
			Galvera.playVideo(new JSONObject(json));
		} catch (JSONException e) {
			// invalid JSON is ignored
		}
	}
	
	public void setMetadata(String serializedKeyValues)
	{
		Galvera.mergeSessionDeveloperData(serializedKeyValues);
	}
	
	public boolean isRecordingSupported()
	{
		return Galvera.isRecordingSupported();
	}
	
	public boolean isRecording()
	{
		return Galvera.isRecording();
	}
	
	public boolean isPaused()
	{
		return Galvera.isPaused();
	}
	
	public boolean snapshotRenderbuffer()
	{
		return Galvera.snapshotRenderbuffer();
	}
	
	public void startRecording()
	{
		Galvera.startRecording();
	}
	
	public void stopRecording()
	{
		Galvera.stopRecording();
	}
	
	public void pauseRecording()
	{
		Galvera.pauseRecording();
	}
	
	public void resumeRecording()
	{
		Galvera.resumeRecording();
	}
	
	public void setTargetFPS (int targetFPS)
	{
		Galvera.setTargetFPS(targetFPS);
	}
	
	public void setMotionFactor (int motionFactor)
	{
		Galvera.setMotionFactor(motionFactor);
	}
	
	public void setMaxRecordingMinutesLength (int minutes)
	{
		Galvera.setMaxRecordingMinutesLength(minutes);
	}
	
	public void setMaxRecordingSecondsLength (int seconds)
	{
		Galvera.setMaxRecordingSecondsLength(seconds);
	}

	public void setLowMemoryDevice (int value) {
		Galvera.setLowMemoryDevice(value);
	}
	
	public void setDisableSingleCoreDevices (int value) {
		Galvera.setDisableSingleCoreDevices(value);
	}

	public int getUserInterfaceIdiom() {
		// Maps phone to 0 and every other device to 1.
		if (GalveraDevice.isPhone())
			return 0;
		else
			return 1;
	}
	
	public boolean isSingleCoreDevice() {
		return Galvera.isSingleCoreDevice();
	}
	
	public void takeThumbnail() {
		Galvera.takeThumbnail();
	}

	public void setThumbnailWidth(int width) {
		Galvera.setThumbnailWidth(width);
	}

	public void setAudioResamplerQuality(int quality) {
		Galvera.setAudioResamplerQuality(quality);
	}

	public void setThumbnailTargetTextureId(int textureId) {
		Galvera.setThumbnailTargetTextureId(textureId);
	}

	public void setThumbnailTargetTextureWidth(int width) {
		Galvera.setThumbnailTargetTextureWidth(width);
	}

	public void setThumbnailTargetTextureHeight(int height) {
		Galvera.setThumbnailTargetTextureHeight(height);
	}

	public void authorizeUser() {
		Galvera.authorizeUser();
	}

	public void deauthorizeUser() {
		Galvera.deauthorizeUser();
	}

	public void uploadWithClientData(String metadata) {
		Galvera.uploadWithClientData(metadata);
	}

	// Galvera.FaceCam

	public void faceCamStartSession() {
		Galvera.FaceCam.startSession();
	}

	public void faceCamStopSession() {
		Galvera.FaceCam.stopSession();
	}

	public boolean faceCamIsSessionRunning() {
		return Galvera.FaceCam.isSessionRunning();
	}

	public boolean faceCamIsRecordingPermissionGranted() {
		return Galvera.FaceCam.isRecordingPermissionGranted();
	}

	public void faceCamRequestRecordingPermission() {
		Galvera.FaceCam.requestRecordingPermission();
	}

	public boolean faceCamIsVideoRecordingSupported() {
		return Galvera.FaceCam.isVideoRecordingSupported();
	}

	public boolean faceCamIsAudioRecordingSupported() {
		return Galvera.FaceCam.isAudioRecordingSupported();
	}

	/**
	 * modeFromCode's result indexes RecordMode.values() directly, so an index outside that array
	 * throws ArrayIndexOutOfBoundsException back to the caller.
	 */
	public void faceCamSetRecordingMode(int mode) {
		// The mode codes 0, 1, 2 are the RecordMode constants in order (audio, video, pass-through).
		Galvera.FaceCam.setRecordingMode(RecordMode.values()[com.galvera.Galvera.enums.FaceCam.modeFromCode(mode)]);
	}

	public int faceCamGetRecordingMode() {
		// Returns the ordinal, so the number Unity receives depends on the declaration order of
		// RecordMode constants; reordering them changes the mapping.
		return Galvera.FaceCam.getRecordingMode().ordinal();
	}

	public void faceCamSetAudioOnly(boolean audioOnly) {
		Galvera.FaceCam.setAudioOnly(audioOnly);
	}

	public boolean faceCamGetAudioOnly() {
		return Galvera.FaceCam.getAudioOnly();
	}

	public void faceCamSetMonitorAudioLevels(boolean monitorAudioLevels) {
		Galvera.FaceCam.setMonitorAudioLevels(monitorAudioLevels);
	}

	public boolean faceCamGetMonitorAudioLevels() {
		return Galvera.FaceCam.getMonitorAudioLevels();
	}

	public float faceCamGetAudioPeakLevel() {
		return Galvera.FaceCam.getAudioPeakLevel();
	}

	public float faceCamGetAudioPowerLevel() {
		return Galvera.FaceCam.getAudioPowerLevel();
	}

	public boolean faceCamIsHeadphonesPluggedIn() {
		return Galvera.FaceCam.isHeadphonesPluggedIn();
	}

	public void faceCamSetPreviewVisible(boolean previewVisible) {
		Galvera.FaceCam.setPreviewVisible(previewVisible);
	}

	public boolean faceCamGetPreviewVisible() {
		return Galvera.FaceCam.getPreviewVisible();
	}

	public void faceCamSetTargetTextureId(int textureId) {
		Galvera.FaceCam.setTargetTextureId(textureId);
	}

	public void faceCamSetTargetTextureWidth(int width) {
		Galvera.FaceCam.setTargetTextureWidth(width);
	}

	public void faceCamSetTargetTextureHeight(int height) {
		Galvera.FaceCam.setTargetTextureHeight(height);
	}

	public void faceCamSetPreviewSideWidth(int previewSideWidth) {
		Galvera.FaceCam.setPreviewSideWidth(previewSideWidth);
	}

	public int faceCamGetPreviewSideWidth() {
		return Galvera.FaceCam.getPreviewSideWidth();
	}

	public void faceCamSetPreviewBorderWidth(int previewBorderWidth) {
		Galvera.FaceCam.setPreviewBorderWidth(previewBorderWidth);
	}

	public int faceCamGetPreviewBorderWidth() {
		return Galvera.FaceCam.getPreviewBorderWidth();
	}

	public void faceCamSetPreviewPositionX(int previewPositionX) {
		Galvera.FaceCam.setPreviewPositionX(previewPositionX);
	}

	public int faceCamGetPreviewPositionX() {
		return Galvera.FaceCam.getPreviewPositionX();
	}

	public void faceCamSetPreviewPositionY(int previewPositionY) {
		Galvera.FaceCam.setPreviewPositionY(previewPositionY);
	}

	public int faceCamGetPreviewPositionY() {
		return Galvera.FaceCam.getPreviewPositionY();
	}

	public void faceCamSetPreviewOrigin(int previewOrigin) {
		// The integer code is converted by originFromCode before being stored.
		Galvera.FaceCam.setPreviewOrigin(com.galvera.Galvera.enums.FaceCam.originFromCode(previewOrigin));
	}

	/**
	 * Unlike faceCamGetRecordingMode, this returns the origin object itself rather than an integer
	 * code.
	 */
	public GalveraFaceCamPreviewOrigin faceCamGetPreviewOrigin() {
		return Galvera.FaceCam.getPreviewOrigin();
	}

	public void faceCamSetPreviewBorderColor(float red, float green, float blue, float alpha) {
		// A new color object is built on each call from the four components as given; no range
		// check or clamping happens here.
		Galvera.FaceCam.setPreviewBorderColor(new GalveraFaceCamColor(red, green, blue, alpha));
	}

	public GalveraFaceCamColor faceCamGetPreviewBorderColor() {
		return Galvera.FaceCam.getPreviewBorderColor();
	}

	//////////////////////////////////////
	//
	// IGalveraListener
	//
	/////////////////////////////////////
	
	@Override
	public void onGalveraShown() {
	}
	
	@Override
	public void onGalveraHidden() {
		// Events without data send an empty payload string rather than an empty JSON object.
		sendMessageToUnity3D("GalveraHidden", "");
	}
	
	@Override
	public void onGalveraReadyForRecording(int enabled) {
		// The payload is built by string concatenation, so the numbers appear raw, e.g. enabled=1
		// gives { "enabled":1 }.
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
	public void onGalveraFaceCamRecordingPermission(int granted) {
		sendMessageToUnity3D("GalveraFaceCamRecordingPermission", "{ \"granted\":" + granted + " }");
	}

	@Override
	public void onGalveraFaceCamSessionStopped() {
		sendMessageToUnity3D("GalveraFaceCamSessionStopped", "");
	}

	@Override
	public void onGalveraUploadDidStart(int videoId) {
		// The id is concatenated as a bare number, e.g. videoId=42 gives { "videoId":42 }.
		sendMessageToUnity3D("GalveraUploadDidStart", "{ \"videoId\":" + videoId + " }");
	}
	
	@Override
	public void onGalveraUploadDidProgress(int videoId, double progress) {
		// The double is written with Java's default formatting, e.g. 0.5 gives "progress":0.5.
		sendMessageToUnity3D("GalveraUploadDidProgress", "{ \"videoId\":" + videoId + ",\"progress\":" + progress + " }");
	}
	
	@Override
	public void onGalveraUploadDidComplete(int videoId) {
		sendMessageToUnity3D("GalveraUploadDidComplete", "{ \"videoId\":" + videoId + " }");
	}

	@Override
	public void onGalveraThumbnailReadyAtFilePath(String filePath) {
		// The path goes in unescaped, so a quote or backslash in it gives invalid JSON.
		sendMessageToUnity3D("GalveraThumbnailReadyAtFilePath", "{ \"thumbnailFilePath\":\"" + filePath + "\" }");
	}

	@Override
	public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) {
		// The event name sent, GalveraThumbnailTextureReady, differs from the callback's name, and
		// the texture id goes under the key "texturePtr"; the Unity side must match these strings.
		sendMessageToUnity3D("GalveraThumbnailTextureReady", "{ \"texturePtr\":" + textureId + ", \"portrait\":" + portrait + " }");
	}

	@Override
	public void onGalveraAccountDidChange() {
		sendMessageToUnity3D("GalveraAccountDidChange", "");
	}

	
	
	//////////////////////////////////////
	//
	// Helper Methods
	//
	/////////////////////////////////////

	/**
	 * Sends the path of the latest thumbnail of the active recording to Unity, or a plain failure
	 * text when there is none.
	 */
	public void getLastThumbnail() {
		// With no active session, the failure payload is plain text, not JSON, unlike the listener
		// callbacks.
		EditSession session = SessionManager.getActiveSession();
		if (session == null) {
			sendMessageToUnity3D("GalveraThumbnailCreationFailed", "No recording available");
			return;
		}
		ArrayList<String> thumbnails = session.getItems(TrackType.THUMBNAIL);
		// The latest thumbnail is the last list element; for example, three stored items give
		// index 2. An empty list yields null, as does a null element at that position, and both
		// lead to the failure message.
		String thumbnailPath = thumbnails.isEmpty() ? null : thumbnails.get(thumbnails.size() - 1);
		if (thumbnailPath == null) {
			sendMessageToUnity3D("GalveraThumbnailCreationFailed", "Could not get thumbnail from recording. Consider saving a thumbnail first.");
		} else {
			// The success payload is the raw path, not wrapped in JSON as in
			// onGalveraThumbnailReadyAtFilePath.
			sendMessageToUnity3D("GalveraThumbnailCreated", thumbnailPath);
		}
	}

	/**
	 * All listener callbacks and getLastThumbnail funnel through here. The target is whatever
	 * gameObjectName holds at call time, so messages sent before initGalvera go to the default
	 * object.
	 */
	public void sendMessageToUnity3D (String method, String parameters)
	{
		// A null payload becomes "" so the reflective call always receives three strings.
		if (parameters == null)
			parameters = "";
		
		// Covers the case where no constructor has run yet or the reflective lookup failed.
		if (unitySendMethod == null) {
			GalveraLog.warning("Cannot send message to Unity3D. Method is null");
			return;
		}
		
		try {
			// Passing null as the target works only because UnitySendMessage is a static method;
			// invocation failures are logged and not rethrown.
			unitySendMethod.invoke(null, gameObjectName, method, parameters);
		} catch (Exception e) {
			// Exceptions thrown inside UnitySendMessage arrive wrapped in
			// InvocationTargetException, whose own message is often null, so this log line may
			// read "null" without the underlying cause.
			GalveraLog.warning("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
		}
	}
}
