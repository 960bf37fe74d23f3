/*
 * Exposes the Galvera facade to a Unity script through instance methods that mostly pass straight
 * through, and sends Galvera listener events back to Unity as named messages carrying small JSON
 * or plain-text payloads. The constructor looks up UnitySendMessage by reflection once per
 * process. initGalvera registers this instance as the listener, so the callback methods below
 * start reaching sendMessageToUnity3D, which delivers each message to the game object named in
 * unityObjectName. The flags, the method handle and the object name are static, so every wrapper
 * instance shares them.
 */
package com.galvera.Galvera.unity;

import android.app.Activity;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.recording.session.RecordingSession;
import com.galvera.Galvera.recording.session.SessionManager;
import com.galvera.Galvera.util.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Galvera listener callbacks to Unity by calling UnityPlayer.UnitySendMessage through
 * reflection, so this class has no compile-time dependency on the Unity player classes.
 */
public class GalveraUnity3DWrapper implements IGalveraListener {

    /**
     * Shared by all wrappers in the process; it is looked up once, when the static flag below is
     * still false, and later instances reuse it.
     */
    private static Method unitySendMessageMethod = null;
    /**
     * Set before the lookup runs, so a failed lookup is never retried by later constructors;
     * unitySendMessageMethod then stays null and every message is dropped.
     */
    private static Boolean reflectionInitialized = false;
    /**
     * Static guard that lets Galvera be configured and initialized at most once per process; later
     * calls, including ones with different credentials, are ignored, and the first wrapper passed
     * in stays the listener.
     */
    private static Boolean galveraInitialized = false;
    /**
     * Unity delivers each message to a game object with this name, which is passed as the first
     * argument of UnitySendMessage.
     */
    private static String unityObjectName = "Galvera";

    public GalveraUnity3DWrapper() {
        // Get UnityPlayer class and UnitySendMessage method with reflection.
        if (reflectionInitialized == false) {
            reflectionInitialized = true;
            try {
                // Class.forName throws when the Unity player class is not on the classpath, and
                // getDeclaredMethod throws when no (String, String, String) overload exists; both
                // land in the catch below.
                Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
                unitySendMessageMethod = clazz.getDeclaredMethod("UnitySendMessage",
                        new Class[] { String.class, String.class, String.class });
            } catch (Exception e) {
                // The failure is only logged, so constructing the wrapper still succeeds without
                // Unity and the calls into Galvera keep working.
                GalveraLog.error("Error getting class or method of com.unity3d.player.UnityPlayer, method UnitySendMessage(string, string, string). "
                        + e.getLocalizedMessage());
            }
        }
    }

    /*
     * Initialize Galvera if not yet initialized.
     */
    public void initGalvera(Activity activity, String clientId, String clientSecret, String redirectUri) {
        if (galveraInitialized == false) {
            galveraInitialized = true;
            // Configuration runs before initGalvera, and initGalvera receives this wrapper as the
            // listener.
            Galvera.configureGalvera(clientId, clientSecret, redirectUri);
            Galvera.initGalvera(this, activity);
        }
    }

    public boolean isSupported() {
        return Galvera.isSupported();
    }

    public boolean canBeShown() {
        return Galvera.canBeShown();
    }

    public boolean showGalvera() {
        return Galvera.showGalvera();
    }

    public boolean showGalvera(String target) {
        return Galvera.showGalvera(target);
    }

    public boolean hideGalvera() {
        return Galvera.hideGalvera();
    }

    public void showSharingModal() {
        Galvera.showGalveraSharingModal();
    }

    public String getAccessToken() {
        return Galvera.getAccessToken();
    }

    public void playLastRecording() {
        Galvera.playLastRecording();
    }

    public void playVideoWithURL(String url) {
        Galvera.playVideo(url);
    }

    public void playVideoWithDictionary(String jsonStr) {
        try {
            // Malformed JSON throws here before Galvera.playVideo is reached, so nothing plays and
            // the caller gets no error back.
            JSONObject json = new JSONObject(jsonStr);
            Galvera.playVideo(json);
        } catch (JSONException e) {
            String debugMsg = "String to JSONObject conversion failed (playVideoWithDictionary): "
                    + e.getMessage();
        }
    }

    public void setMetadata(String jsonStr) {
        // The string is passed on unparsed, unlike playVideoWithDictionary, which parses it first.
        Galvera.mergeSessionDeveloperData(jsonStr);
    }

    public boolean isRecordingSupported() {
        return Galvera.isRecordingSupported();
    }

    public boolean isRecording() {
        return Galvera.isRecording();
    }

    public boolean isPaused() {
        return Galvera.isPaused();
    }

    public boolean snapshotRenderbuffer() {
        return Galvera.snapshotRenderbuffer();
    }

    public void startRecording() {
        Galvera.startRecording();
    }

    public void stopRecording() {
        Galvera.stopRecording();
    }

    public void pauseRecording() {
        Galvera.pauseRecording();
    }

    public void resumeRecording() {
        Galvera.resumeRecording();
    }

    public void setTargetFPS(int targetFPS) {
        Galvera.setTargetFPS(targetFPS);
    }

    public void setMotionFactor(int motionFactor) {
        Galvera.setMotionFactor(motionFactor);
    }

    public void setMaxRecordingMinutesLength(int minutes) {
        Galvera.setMaxRecordingMinutesLength(minutes);
    }

    public void setLowMemoryDevice(int lowMemoryDevice) {
        Galvera.setLowMemoryDevice(lowMemoryDevice);
    }

    public void setDisableSingleCoreDevices(int disableSingleCoreDevices) {
        Galvera.setDisableSingleCoreDevices(disableSingleCoreDevices);
    }

    public int getUserInterfaceIdiom() {
        // Maps screen size to a numeric code: 0 when DeviceUtils reports a small screen, 1
        // otherwise.
        if (DeviceUtils.isSmallScreen()) {
            return 0;
        } else {
            return 1;
        }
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

    public void uploadWithClientData(String clientData) {
        Galvera.uploadWithClientData(clientData);
    }

    /**
     * No message is sent for this event, unlike onGalveraHidden.
     */
    @Override
    public void onGalveraShown() {

    }

    @Override
    public void onGalveraHidden() {
        sendMessageToUnity3D("GalveraHidden", "");
    }

    @Override
    public void onGalveraReadyForRecording(int enabled) {
        // The payload is built by concatenation; for example, enabled = 1 gives { "enabled":1 }.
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
        sendMessageToUnity3D("GalveraFaceCamRecordingPermission", "{ \"granted\":" + granted
                + " }");
    }

    @Override
    public void onGalveraFaceCamSessionStopped() {
        sendMessageToUnity3D("GalveraFaceCamSessionStopped", "");
    }

    @Override
    public void onGalveraUploadDidStart(int videoId) {
        sendMessageToUnity3D("GalveraUploadDidStart", "{ \"videoId\":" + videoId + " }");
    }

    @Override
    public void onGalveraUploadDidProgress(int videoId, double progress) {
        // Java string conversion formats the double, so videoId 7 with progress 0.5 gives {
        // "videoId":7,"progress":0.5 }.
        sendMessageToUnity3D("GalveraUploadDidProgress", "{ \"videoId\":" + videoId + ","
                + "\"progress\":" + progress + " }");
    }

    @Override
    public void onGalveraUploadDidComplete(int videoId) {
        sendMessageToUnity3D("GalveraUploadDidComplete", "{ \"videoId\":" + videoId + " }");
    }

    @Override
    public void onGalveraThumbnailReadyAtFilePath(String filePath) {
        // The path is placed inside quotes as a JSON string value; for example, /a/b.png gives {
        // "thumbnailFilePath":"/a/b.png" }.
        sendMessageToUnity3D("GalveraThumbnailReadyAtFilePath", "{ \"thumbnailFilePath\":\""
                + filePath + "\" }");
    }

    @Override
    public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) {
        sendMessageToUnity3D("GalveraThumbnailReadyAtTextureId", "{ \"textureId\":" + textureId
                + ", \"portrait\":" + portrait + " }");
    }

    @Override
    public void onGalveraAccountDidChange() {
        sendMessageToUnity3D("GalveraAccountDidChange", "");
    }

    public void getLastThumbnail() {
        // Sends one of three messages: failure when there is no active session, failure when the
        // session has no thumbnail path, otherwise success with the path; these payloads are plain
        // text, not JSON.
        RecordingSession activeSession = SessionManager.getActiveSession();
        final String thumbnailPath = activeSession != null ? activeSession.getThumbnailFilePath() : null;

        if (activeSession == null) {
            sendMessageToUnity3D("GalveraThumbnailCreationFailed", "No recording available");
        } else if (thumbnailPath == null) {
            sendMessageToUnity3D("GalveraThumbnailCreationFailed",
                    "Could not get thumbnail from recording. Consider saving a thumbnail first.");
        } else {
            sendMessageToUnity3D("GalveraThumbnailCreated", thumbnailPath);
        }
    }

    /*
     * Invoke Unity3D method UnitySendMessage in dynamic way with reflection.
     */
    public void sendMessageToUnity3D(final String methodName, final String parameterString) {
        String param = "";
        // A null parameter becomes the empty string, so UnitySendMessage always gets a non-null
        // third argument.
        if (parameterString != null) {
            param = parameterString;
        }

        // Null when the reflective lookup failed; the message is then logged and dropped.
        if (unitySendMessageMethod == null) {
            GalveraLog.warning("Cannot send message to Unity3D. Method is null");
            return;
        }

        // Invoke Unity method
        try {
            new StringBuilder().append("Sending message (").append(methodName).append(", ")
                    .append(param).append(") to Unity3D").toString();
            // We invoke static method so instance is null and unityObjectName
            // is name of Unity's receiver gameObject.
            unitySendMessageMethod.invoke(null, unityObjectName, methodName, param);

        } catch (Exception e) {
            // Exceptions from the reflective call, including any thrown inside Unity, are logged
            // and swallowed, so a failed delivery never propagates back to the caller.
            GalveraLog.warning("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
        }
    }

}
