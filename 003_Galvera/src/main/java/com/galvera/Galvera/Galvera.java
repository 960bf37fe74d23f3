/*
 * Exposes the SDK as a single static entry point: class loading picks one GalveraBackend once, and
 * each method then forwards its arguments unchanged to that backend. The only state is the
 * implementation and FaceCam fields, and the only branching is the null check. When no backend was
 * created, void methods do nothing, boolean methods return false and getAccessToken returns null.
 * Callers on unsupported API levels therefore get quiet defaults instead of exceptions.
 */
package com.galvera.Galvera;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Galvera {
	/**
	 * Assigned only in the static initializer and never reassigned in this class, so a null chosen
	 * at load time stays null and every method keeps taking its fallback branch for the life of
	 * the process.
	 */
	private static GalveraBackend implementation;
	/**
	 * Public static final so callers reach face-camera controls as Galvera.FaceCam; it is built
	 * after the backend choice but its constructor does not read the backend.
	 */
	public static final GalveraFaceCam FaceCam;
	
	static {
	    // Lower bound inclusive, upper exclusive: SDK 14 and SDK 23 get GalveraSdk, while SDK 13
	    // and SDK 24 get no backend.
	    if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 24) {
	        // GalveraSdk is the only backend type this class creates, and it must be a
	        // GalveraBackend subtype for this assignment to compile.
	        implementation = new GalveraSdk();
	    }
	    // Created even when implementation is null, so FaceCam is never null. GalveraFaceCam
	    // applies its own API 18 check.
	    FaceCam = new GalveraFaceCam();
	}
	
	/**
	 * Gives false both when no backend exists and when the backend reports no support, so a false
	 * here does not tell the two cases apart.
	 */
	public static boolean isSupported() {
	    if (implementation != null) {
	        return implementation.isSupported();
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Returns nothing, so on an unsupported API level the client id, secret and redirect URI are
	 * dropped without any signal to the caller.
	 */
	public static void configureGalvera(String clientId, String clientSecret, String redirectURI) {
        if (implementation != null) {
            implementation.configureGalvera(clientId, clientSecret, redirectURI);
        }
    }
	
	/**
	 * The listener and activity are handed over as given; a false result may mean the backend
	 * refused them or that no backend exists.
	 */
	public static boolean initGalvera(IGalveraListener listener, Activity activity) {
        if (implementation != null) {
            return implementation.initGalvera(listener, activity);
        } else {
            return false;
        }
    }
	
	public static boolean canBeShown() {
        if (implementation != null) {
            return implementation.canBeShown();
        } else {
            return false;
        }
    }
	
	public static boolean canShowSharing() {
        if (implementation != null) {
            return implementation.canShowSharing();
        } else {
            return false;
        }
    }
	
	public static boolean showGalveraSharing() {
        if (implementation != null) {
            return implementation.showGalveraSharing();
        } else {
            return false;
        }
    }

    public static boolean showGalveraSharingModal() {
        if (implementation != null) {
            return implementation.showGalveraSharingModal();
        } else {
            return false;
        }
    }
	
	public static boolean showGalvera() {
        if (implementation != null) {
            return implementation.showGalvera();
        } else {
            return false;
        }
    }
	
	/**
	 * This overload forwards to showGalveraPage, not showGalvera.
	 */
	public static boolean showGalvera(String page) {
        if (implementation != null) {
            return implementation.showGalveraPage(page);
        } else {
            return false;
        }
    }
	
	public static boolean hideGalvera() {
        if (implementation != null) {
            return implementation.hideGalvera();
        } else {
            return false;
        }
    }
	
	public static void playLastRecording() {
        if (implementation != null) {
            implementation.playLastRecording();
        }
    }
	
	public static void playVideo(int videoId) {
        if (implementation != null) {
            implementation.playVideo(videoId);
        }
    }
	
	/**
	 * The int, JSONObject and String overloads are chosen at compile time by argument type; a bare
	 * null argument matches both the JSONObject and String versions and will not compile without a
	 * cast.
	 */
	public static void playVideo(JSONObject videoInfo) {
        if (implementation != null) {
            implementation.playVideo(videoInfo);
        }
    }
	
	public static void playVideo(String videoIdUrlJSON) {
        if (implementation != null) {
            implementation.playVideo(videoIdUrlJSON);
        }
    }
	
	/**
	 * Unlike the boolean queries, this falls back to null, so callers must null-check the token.
	 */
	public static String getAccessToken() {
        if (implementation != null) {
            return implementation.getAccessToken();
        } else {
            return null;
        }
    }
	
	/**
	 * The raw Map is passed through as the same reference; no copying or key checks happen in this
	 * class.
	 */
	public static void mergeSessionDeveloperData(Map data) {
        if (implementation != null) {
            implementation.mergeSessionDeveloperData(data);
        }
    }
	
	public static void mergeSessionDeveloperData(JSONObject data) {
        if (implementation != null) {
            implementation.mergeSessionDeveloperData(data);
        }
    }
	
	public static void mergeSessionDeveloperData(String dataString) {
        if (implementation != null) {
            implementation.mergeSessionDeveloperData(dataString);
        }
    }
	
	/**
	 * isRecordingSupported, isRecording and isPaused all report false without a backend, so a
	 * caller polling state sees an idle recorder rather than an error.
	 */
	public static boolean isRecordingSupported() {
        if (implementation != null) {
            return implementation.isRecordingSupported();
        } else {
            return false;
        }
    }
	
	public static boolean isRecording() {
        if (implementation != null) {
            return implementation.isRecording();
        } else {
            return false;
        }
    }
	
	public static boolean isPaused() {
        if (implementation != null) {
            return implementation.isPaused();
        } else {
            return false;
        }
    }
	
	public static boolean snapshotRenderbuffer() {
        if (implementation != null) {
            return implementation.snapshotRenderbuffer();
        } else {
            return false;
        }
    }
	
	/**
	 * Void, so the only way this class offers to see whether recording began is to ask isRecording
	 * afterwards.
	 */
	public static void startRecording() {
        if (implementation != null) {
            implementation.startRecording();
        }
    }
	
	public static void stopRecording() {
        if (implementation != null) {
            implementation.stopRecording();
        }
    }
	
	public static void pauseRecording() {
        if (implementation != null) {
            implementation.pauseRecording();
        }
    }
	
	public static void resumeRecording() {
        if (implementation != null) {
            implementation.resumeRecording();
        }
    }
	
	/**
	 * Numeric settings from here on are forwarded with no range or sign checks; for example
	 * setTargetFPS(0) or setTargetFPS(-1) reaches the backend as is.
	 */
	public static void setTargetFPS(int fps) {
        if (implementation != null) {
            implementation.setTargetFPS(fps);
        }
    }
	
	public static void setMotionFactor(int factor) {
        if (implementation != null) {
            implementation.setMotionFactor(factor);
        }
    }
	
	public static void setMaxRecordingMinutesLength(int minutes) {
        if (implementation != null) {
            implementation.setMaxRecordingMinutesLength(minutes);
        }
    }
	
	public static void setMaxRecordingSecondsLength(int seconds) {
        if (implementation != null) {
            implementation.setMaxRecordingSecondsLength(seconds);
        }
    }
	
	/**
	 * Takes an int rather than a boolean and forwards it unchanged; this class gives no meaning to
	 * particular values.
	 */
	public static void setLowMemoryDevice(int value) {
        if (implementation != null) {
            implementation.setLowMemoryDevice(value);
        }
    }
	
	public static void setDisableSingleCoreDevices(int value) {
        if (implementation != null) {
            implementation.setDisableSingleCoreDevices(value);
        }
    }
	
	public static boolean isSingleCoreDevice() {
        if (implementation != null) {
            return implementation.isSingleCoreDevice();
        } else {
            return false;
        }
    }
	
	public static void takeThumbnail() {
        if (implementation != null) {
            implementation.takeThumbnail();
        }
    }
	
	/**
	 * Id, width and height are three separate calls with no ordering enforced here; each value
	 * goes straight to the backend as soon as it is set.
	 */
	public static void setThumbnailTargetTextureId(int textureId) {
        if (implementation != null) {
            implementation.setThumbnailTargetTextureId(textureId);
        }
    }
	
	public static void setThumbnailTargetTextureWidth(int width) {
        if (implementation != null) {
            implementation.setThumbnailTargetTextureWidth(width);
        }
    }
	
	public static void setThumbnailTargetTextureHeight(int height) {
        if (implementation != null) {
            implementation.setThumbnailTargetTextureHeight(height);
        }
    }
	
	/**
	 * Both ints pass through without any check that either is positive or of how they relate to
	 * each other.
	 */
	public static void autoRecordForSeconds(int seconds, int length) {
        if (implementation != null) {
            implementation.autoRecordForSeconds(seconds, length);
        }
    }

    /**
     * Takes a HashMap, not a Map, to match GalveraBackend.setTheme.
     */
    public static void setTheme(HashMap theme) {
        if (implementation != null) {
            implementation.setTheme(theme);
        }
    }

    public static void setAudioResamplerQuality(int quality) {
       	if (implementation != null) {
       		implementation.setAudioResamplerQuality(quality);
       	}
    }
}
