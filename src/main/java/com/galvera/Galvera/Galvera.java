package com.galvera.Galvera;

import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry point for the SDK. Every method forwards to the single backend when one exists.
 * Without a backend, boolean queries return false, getAccessToken returns null and the other calls
 * do nothing, so callers need no API level checks of their own.
 */
public class Galvera {
    /**
     * Implementation of the Galvera API, or null when the API level is not supported.
     */
    private static GalveraApi backend = null;
    public static final GalveraFaceCam FaceCam;

    static {
		  // The backend is built only on API level 14 or later. Constructing GalveraCore loads
		  // the native library and registers its listeners, so the first use of any method in this
		  // class starts that work.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
  		// Load the implementation that supports this API level
  			backend = new GalveraCore();
  		}
  		// Created even without a backend, so FaceCam is never null. GalveraFaceCam applies its
  		// own API level check.
  		FaceCam = new GalveraFaceCam();
  	}

    /**
     * Use Galvera APIs only when isSupported() returns true.
     * If no implementation is available, the other static methods are ignored.
     *
     * @return True or false depending if Galvera supports the current API level
     */
    public static boolean isSupported() {
  		// Below API level 14 this is false without asking the core. Above it, the core checks the
  		// same level again.
  		if (backend != null) {
  			return backend.isSupported();
  		}
  		return false;
  	}

    /**
     * Configure Galvera.
     * @param gameClientIdStr the game developer's client id
     * @param gameClientSecretStr the game developer's client secret
     * @param gameRedirectUriStr the game developer's redirect url
     */

  	public static void configureGalvera(String gameClientIdStr, String gameClientSecretStr, String gameRedirectUriStr) {
  		if (backend != null) {
  			backend.configure(gameClientIdStr, gameClientSecretStr, gameRedirectUriStr);
  		}
  	}

    /**
     * Initialize the Galvera Android SDK.
     * @param activityListener Galvera callback listener
     * @param activity the activity from which the Galvera SDK is called
     * @return True if initialization was done by this call, otherwise false
     */

    public static boolean initGalvera(IGalveraListener activityListener, Activity activity) {
  		// Returns true only on the call that actually initializes the views and services. Later
  		// calls still attach the new activity and listener but return false.
  		if (backend != null) {
  			return backend.initialize(activityListener, activity);
  		}
  		return false;
  	}

    /**
     * Use to check if Galvera can be shown currently.
     * @return True if Galvera can be shown or else false
     */

    public static boolean canBeShown() {
  		if (backend != null) {
  			return backend.canBeShown();
  		}
  		return false;
  	}

    /**
     * Use to check if Galvera can be shown for sharing currently.
     * @return True if Galvera can be shown for sharing or else false
     */

    public static boolean canShowSharing() {
  		if (backend != null) {
  			return backend.canShowSharing();
  		}
  		return false;
  	}

    /**
     * Use to show the Galvera in Sharing mode.
     * @return True if Galvera was shown for sharing or else false.
     */

    public static boolean showGalveraSharing() {
  		if (backend != null) {
  			return backend.showSharing();
  		}
  		return false;
  	}

    /**
     * Use to show the Galvera in Sharing modal.
     * @return True if Galvera was shown for sharing or else false.
     */
	
	public static boolean showGalveraSharingModal() {
		if (backend != null) {
			return backend.showSharingModal();
		}
		return false;
	}

    /**
     * Use to show the Galvera in normal view mode.
     * @return True if Galvera was shown or else false
     */

    public static boolean showGalvera() {
  		if (backend != null) {
  			return backend.show();
  		}
  		return false;
  	}

    /**
     * Show's the Galvera for given path.
     * @param path the view path to open
     */

    public static boolean showGalvera(String path) {
  		// A null path makes the core return false without opening anything or stopping a
  		// recording.
  		if (backend != null) {
  			return backend.showWithPath(path);
  		}
  		return false;
  	}

    /**
     * Hide the current Galvera.
     */

    public static boolean hideGalvera() {
  		if (backend != null) {
  			return backend.hide();
  		}
  		return false;
  	}

    /**
     * Call this method to play the last recording
     */

    public static void playLastRecording() {
  		if (backend != null) {
  			backend.playLastRecording();
  		}
  	}

    /**
     * Plays video
     * @param videoId to be played
     */

    public static void playVideo(int videoId) {
  		// The id is turned into an API URL and played the same way as playVideo(String).
  		if (backend != null) {
  			backend.playVideoById(videoId);
  		}
  	}

    /**
     * Plays video
     * @param videoAsJsonObject As json object to be played
     */


    public static void playVideo(JSONObject videoAsJsonObject) {
  		if (backend != null) {
  			backend.playVideoWithData(videoAsJsonObject);
  		}
  	}

    /**
     * Plays video
     * @param videoUrl As url to be played
     */

    public static void playVideo(String videoUrl) {
  		if (backend != null) {
  			backend.playVideoWithUrl(videoUrl);
  		}
  	}

    /**
     * Get the access token for current user.
     * @return null if user is not logged in, otherwise the session access token
     */

    public static String getAccessToken() {
  		// A null result can mean either an unsupported API level or no logged-in user.
  		if (backend != null) {
  			return backend.getAccessToken();
  		}
  		return null;
  	}

    /**
     * Merges session data
     * @param sessionData session data map
     */

    public static void mergeSessionDeveloperData(Map sessionData) {
  		// The map is converted to JSON first. Data is dropped when there is no active recording
  		// session.
  		if (backend != null) {
  			backend.mergeSessionData(sessionData);
  		}
  	}

    /**
     * Merges session data
     * @param sessionData session data as json object
     */

    public static void mergeSessionDeveloperData(JSONObject sessionData) {
  		if (backend != null) {
  			backend.mergeSessionDataJson(sessionData);
  		}
  	}

    /**
     * Merges session data
     * @param sessionData session data string to be merged to current session
     */

    public static void mergeSessionDeveloperData(String sessionData) {
  		// A string that is not valid JSON is logged as a warning and nothing is merged.
  		if (backend != null) {
  			backend.mergeSessionDataString(sessionData);
  		}
  	}

    /**
     * Returns true if the current device supports video recording.
     */

    public static boolean isRecordingSupported() {
  		if (backend != null) {
  			return backend.isRecordingSupported();
  		}
  		return false;
  	}

    /**
     * Returns true if the native recorder is recording.
     */

    public static boolean isRecording() {
  		if (backend != null) {
  			return backend.isRecording();
  		}
  		return false;
  	}

    /**
     * Returns true if the recording is paused.
     */

    public static boolean isPaused() {
  		if (backend != null) {
  			return backend.isPaused();
  		}
  		return false;
  	}

    /**
     * Take a snapshot of current rendering.
     */

    public static boolean snapshotRenderbuffer() {
          if (backend != null) {
              return backend.snapshotRenderbuffer();
          }
          return false;
      }

    /**
     * Start recording video.
     */
  	public static void startRecording() {
  		if (backend != null) {
  			backend.startRecording();
  		}
  	}

    /**
     * Stop recording video.
     */

  	public static void stopRecording() {
  		if (backend != null) {
  			backend.stopRecording();
  		}
  	}

    /**
     * Pause recording video.
     */

  	public static void pauseRecording() {
  		if (backend != null) {
  			backend.pauseRecording();
  		}
  	}

    /**
     * Resume recording video.
     */

  	public static void resumeRecording() {
  		if (backend != null) {
  			backend.resumeRecording();
  		}
  	}

    /**
     * Set Target FPS for the game.
     * @param target target fps to be set
     */

  	public static void setTargetFPS(int target) {
  		if (backend != null) {
  			backend.setTargetFps(target);
  		}
  	}

    /**
     * Set Motion Factor.
     * @param frames motion factor
     */

  	public static void setMotionFactor(int frames) {
  		if (backend != null) {
  			backend.setMotionFactor(frames);
  		}
  	}

    /**
     * Sets Maximum Recording Length.
     *
     * @param minutes for long a recording is to be recorded
     */

  	public static void setMaxRecordingMinutesLength(int minutes) {
  		if (backend != null) {
  			backend.setMaxRecordingMinutesLength(minutes);
  		}
  	}

    /**
     * Sets Maximum Recording Length.
     *
     * @param seconds for long a recording is to be recorded
     */

  	public static void setMaxRecordingSecondsLength(int seconds) {
  		if (backend != null) {
  			backend.setMaxRecordingSecondsLength(seconds);
  		}
  	}

    /**
     * Sets the low-memory device mode.
     *
     * @param enabled  1 to enable, 0 to disable
     */

  	public static void setLowMemoryDevice(int enabled) {
  		// The int is passed to the native layer unchanged. Nothing checks here that it is 0 or 1.
  		if (backend != null) {
  			backend.setLowMemoryDevice(enabled);
  		}
  	}

    /**
     * This setting for disable recording support for devices with only single CPU core.
     *
     * @param enabled  1 to enable, 0 to disable
     */

  	public static void setDisableSingleCoreDevices(int enabled) {
  		if (backend != null) {
  			backend.setDisableSingleCoreDevices(enabled);
  		}
  	}

    /**
     * Returns true if device has only single CPU core.
     */

  	public static boolean isSingleCoreDevice() {
  		if (backend != null) {
  			return backend.isSingleCoreDevice();
  		}
  		return false;
  	}

    /**
     * Takes a thumbnail.
     */

  	public static void takeThumbnail() {
  		if (backend != null) {
  			backend.takeThumbnail();
  		}
  	}

    /**
     * Sets the output width for snapshots and thumbnails
     * @param width thumbnail width
     */

  	public static void setThumbnailWidth(int width) {
  		if (backend != null) {
  			backend.setThumbnailWidth(width);
  		}
  	}

    /**
     * Sets the target texture id for thumbnails
     *
     * @param textureId texture id
     */

  	public static void setThumbnailTargetTextureId(int textureId) {
  		if (backend != null) {
  			backend.setThumbnailTargetTextureId(textureId);
  		}
  	}

    /**
     * Sets target texture width for thumbnails.
     *
     * @param textureWidth texture width
     */

  	public static void setThumbnailTargetTextureWidth(int textureWidth) {
  		if (backend != null) {
  			backend.setThumbnailTargetTextureWidth(textureWidth);
  		}
  	}

    /**
     * Sets target texture height for thumbnails.
     *
     * @param value texture height
     */

  	public static void setThumbnailTargetTextureHeight(int value) {
  		if (backend != null) {
  			backend.setThumbnailTargetTextureHeight(value);
  		}
  	}

    /**
     * Records for the given duration after the given delay.
     * @param durationSeconds recording duration in seconds
     * @param delaySeconds to wait before autoRecording for duration
     */

  	public static void autoRecordForSeconds(int durationSeconds, int delaySeconds) {
  		// A negative duration becomes 1 second and a negative delay becomes 0.
  		if (backend != null) {
  			backend.autoRecordForSeconds(durationSeconds, delaySeconds);
  		}
  	}

    /**
     * Set the theme.
     * @param theme theme values
     */

  	public static void setTheme(HashMap theme) {
  		if (backend != null) {
  			backend.setTheme(theme);
  		}
  	}

    /**
     * Sets the quality of the audio resampler.
     * @param quality resampler quality
     */

  	public static void setAudioResamplerQuality(int quality) {
  		if (backend != null) {
  			backend.setAudioResamplerQuality(quality);
  		}
  	}

    /**
     * Authorizes the user.
     */

  	public static void authorizeUser() {
  		if (backend != null) {
  			backend.authorizeUser();
  		}
  	}

    /**
     * Deauthorizes the user.
     */

  	public static void deauthorizeUser() {
  		if (backend != null) {
  			backend.deauthorizeUser();
  		}
  	}

    /**
     * Requests upload of the last recorded video with the given data.
     * @param uploadData upload data
     */


  	public static void uploadWithClientData(JSONObject uploadData) {
  		// Nothing is uploaded when the data is null, no session is active, or the active session
  		// is already uploading.
  		if (backend != null) {
  			backend.uploadWithClientDataJson(uploadData);
  		}
  	}

    /**
     * Requests upload of the last recorded video with the given data as a JSON string.
     * @param uploadData upload data
     */

  	public static void uploadWithClientData(String uploadData) {
  		// The string must parse as a JSON object. Otherwise a warning is logged and no upload
  		// starts.
  		if (backend != null) {
  			backend.uploadWithClientData(uploadData);
  		}
  	}
}
