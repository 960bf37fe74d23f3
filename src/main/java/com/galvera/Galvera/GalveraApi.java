/*
 * Declares every operation that the static Galvera facade forwards to. Galvera keeps one instance,
 * a GalveraCore built only on API level 14 or later, and each facade method checks it for null
 * before calling. Boolean methods answer queries or report whether a view opened, and void methods
 * are commands whose failures are not returned.
 */
package com.galvera.Galvera;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contract between the static Galvera facade and the API level specific implementation. Each
 * facade method forwards to exactly one method here, though some names differ, such as playVideo
 * to playVideoById, playVideoWithData and playVideoWithUrl.
 */
public abstract class GalveraApi {
	public abstract boolean isSupported();
	public abstract void configure(String gameClientIdStr, String gameClientSecretStr, String gameRedirectUriStr);
	public abstract boolean initialize(IGalveraListener activityListener, Activity activity);
	/**
	 * GalveraCore gates showWithPath, showSharing, showSharingModal and playLastRecording on this
	 * check.
	 */
	public abstract boolean canBeShown();
	/**
	 * GalveraCore's showSharing and showSharingModal open only when this and canBeShown are both
	 * true.
	 */
	public abstract boolean canShowSharing();
	public abstract boolean showSharing();
	public abstract boolean showSharingModal();
	/**
	 * GalveraCore passes the configured default path to showWithPath.
	 */
	public abstract boolean show();
	public abstract boolean showWithPath(String path);
	public abstract boolean hide();
	public abstract void playLastRecording();
	public abstract void playVideoById(int videoId);
	public abstract void playVideoWithData(org.json.JSONObject videoAsJsonObject);
	/**
	 * GalveraCore fetches the video metadata with a GET, and playVideoById funnels into this
	 * method.
	 */
	public abstract void playVideoWithUrl(String videoUrl);
	public abstract String getAccessToken();
	public abstract void mergeSessionData(Map sessionData);
	public abstract void mergeSessionDataJson(JSONObject sessionData);
	public abstract void mergeSessionDataString(String sessionData);
	public abstract boolean isRecordingSupported();
	/**
	 * stopRecordingIfActive polls this every 15 ms after stopRecording, so view opening blocks
	 * until it returns false.
	 */
	public abstract boolean isRecording();
	public abstract boolean isPaused();
	public abstract boolean snapshotRenderbuffer();
	public abstract void startRecording();
	public abstract void stopRecording();
	public abstract void pauseRecording();
	public abstract void resumeRecording();
	public abstract void setTargetFps(int target);
	public abstract void setMotionFactor(int frames);
	public abstract void setMaxRecordingMinutesLength(int minutes);
	public abstract void setMaxRecordingSecondsLength(int seconds);
	public abstract void setLowMemoryDevice(int enabled);
	public abstract void setDisableSingleCoreDevices(int enabled);
	public abstract boolean isSingleCoreDevice();
	public abstract void takeThumbnail();
	public abstract void setThumbnailWidth(int thumbWidth);
	public abstract void setThumbnailTargetTextureId(int textureId);
	public abstract void setThumbnailTargetTextureWidth(int textureWidth);
	public abstract void setThumbnailTargetTextureHeight(int value);
	public abstract void autoRecordForSeconds(int durationSeconds, int delaySeconds);
	public abstract void setTheme(HashMap theme);
	/**
	 * GalveraCore ignores the new quality while isRecording returns true.
	 */
	public abstract void setAudioResamplerQuality(int quality);
	public abstract void authorizeUser();
	public abstract void deauthorizeUser();
	/**
	 * Despite the parameter name, this takes a JSON object. The String variant below takes the
	 * same data as JSON text.
	 */
	public abstract void uploadWithClientDataJson(JSONObject hashMap);
	/**
	 * GalveraCore parses the text into a JSONObject, then calls uploadWithClientDataJson.
	 */
	public abstract void uploadWithClientData(String hashMap);
}
