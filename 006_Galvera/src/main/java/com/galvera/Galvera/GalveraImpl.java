/*
 * Implements the SDK's public entry points by delegating to static helpers. Construction runs a
 * one-time, process-wide setup: it posts an init task, loads the native library and registers
 * callback listeners that hold this instance. openGalvera runs first-session startup once and
 * moves sdkStatus out of UNINITIALIZED. Most open and show methods check canOpen, stop any
 * recording, flush and post an analytics event, then launch a view. Recording control and tuning
 * values go to the native bridge by name, and shared state lives in BuildFlags, ClientCredentials
 * and the last Session held by VideoStore. uploadWithMetadata merges that session's data into
 * caller metadata before starting its uploader.
 */
package com.galvera.Galvera;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.ResultListener;
import com.galvera.Galvera.communication.Settings;
import com.galvera.Galvera.communication.account.Account;
import com.galvera.Galvera.communication.http.HttpCallback;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpResponses;
import com.galvera.Galvera.communication.tracking.Tracker;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.BuildFlags;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.config.NativeStatus;
import com.galvera.Galvera.config.SdkStatus;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.BuildValidator;
import com.galvera.Galvera.data.CacheFiles;
import com.galvera.Galvera.data.SharingMetadata;
import com.galvera.Galvera.data.videos.Session;
import com.galvera.Galvera.data.videos.VideoStatus;
import com.galvera.Galvera.data.videos.VideoStore;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.encoding.NativeEncoder;
import com.galvera.Galvera.init.InitTask;
import com.galvera.Galvera.recording.Recorder;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.RecordingActivity;
import com.galvera.Galvera.view.ViewLauncher;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalveraImpl extends GalveraBase {
	/**
	 * Runs once per process because initStarted is static and the method is synchronized, so a
	 * second GalveraImpl skips the library load and listener setup.
	 */
	private synchronized void initOnce() {
        // initStarted is set before any work, so if a later step throws, a repeated call still
        // returns here and does not retry.
        if (initStarted) {
            return;
        }
        initStarted = true;
        // Kept so initNativeBridge, which may run later and from elsewhere, can measure native
        // init time from this point.
        initStartMillis = System.currentTimeMillis();
        
        // InitTask is queued on the holder's handler rather than run inline.
        ClientIdHolder.getHandler().post(new InitTask());
        
        // Below API 16 native status is forced to DISABLED, which makes the load block below skip
        // and initNativeBridge return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	GalveraLog.info("Skipping libeveryplay.so load. Need Android SDK API level 16 or later, found: " + Build.VERSION.SDK_INT);
	    	BuildFlags.nativeStatus = NativeStatus.DISABLED;
	    }

        // The load is attempted only from a status other than DISABLED, LOADED or INITIALIZED. The
        // bridge's initialized flag is cleared first and becomes true only at the end of
        // initNativeBridge.
        if (BuildFlags.nativeStatus != NativeStatus.DISABLED && BuildFlags.nativeStatus != NativeStatus.LOADED && BuildFlags.nativeStatus != NativeStatus.INITIALIZED) {
        	GalveraNativeBridge.setBoolean("initialized", false);
			try {
	            // On success status becomes LOADED. An UnsatisfiedLinkError instead sets DISABLED,
	            // which turns off every later native init step.
	            System.loadLibrary("galvera");
	            BuildFlags.nativeStatus = NativeStatus.LOADED;
	            
	            NativeEncoder.onLibraryLoaded();
	            
	            // When the server settings query is skipped, native init runs here right away;
	            // otherwise this method does not call initNativeBridge.
	            if (Settings.skipServerQuery()) {
	    	    	GalveraLog.info("Skipping server settings query, settling to auto-detecting device settings");
	    	    	initNativeBridge();
	    	    }
	        } catch (UnsatisfiedLinkError e) {
	        	BuildFlags.nativeStatus = NativeStatus.DISABLED;
	        	GalveraLog.error("Couldn't load libeveryplay.so: " + e);
	        }
        }
        
        // Each callback receives this instance, so only the first GalveraImpl's listeners are
        // registered; later instances return early above.
        Settings.setListener(new SettingsCallback(this));
        VideoStore.setListener(new PrefetchCallback(this));
        UploadManager.setListener(new UploadCallback(this));
        Recorder.setCacheListener(new CacheCallback(this));
        Recorder.setRecordingListener(new RecordingCallback(this));
        Account.setListener(new AccountCallback(this));
    }
    
    /**
     * Does nothing if native is DISABLED or already INITIALIZED. Emulator or unsupported-NDK flags
     * from the bridge switch status to DISABLED and stop. Otherwise a cached driver string is
     * passed to the bridge when flagged, the encoder is initialized, and status and the bridge
     * flag become INITIALIZED and true.
     */
    static void initNativeBridge() {
    	if (BuildFlags.nativeStatus == NativeStatus.DISABLED || BuildFlags.nativeStatus == NativeStatus.INITIALIZED) {
    		return;
    	}
    	if (GalveraNativeBridge.getBoolean("emulator", false)) {
    		GalveraLog.info("Emulator environment detected, recording support disabled. Always test against a real device.");
    		BuildFlags.nativeStatus = NativeStatus.DISABLED;
    		return;
        }
    	if (!GalveraNativeBridge.getBoolean("ndkIsSupported", false)) {
    		new StringBuilder("ndkIsSupported == false (").append(GalveraNativeBridge.getString("ndkArch", "unknown")).append(")").toString();
    		BuildFlags.nativeStatus = NativeStatus.DISABLED;
    		return;
    	}
        // A failure while reading the driver cache is caught, so native init still completes, just
        // without the cache.
        try {
    		if (GalveraNativeBridge.getBoolean("ndkDriverCached", false)) {
    			GalveraNativeBridge.setString("ndkDriverCache", CacheFiles.readDriverCache());
    		}
    	} catch (Exception e) {
    		e.toString();
    	}
    	
        // Status becomes INITIALIZED only after NativeEncoder.init returns. If init throws, status
        // stays LOADED and a later call passes the guard and tries again.
        NativeEncoder.init();
        BuildFlags.nativeStatus = NativeStatus.INITIALIZED;
        GalveraNativeBridge.setBoolean("initialized", true);
        // Elapsed seconds since initOnce started; for example, 2350 ms gives 2.35.
        double initLength = (System.currentTimeMillis() - initStartMillis) / 1000.0;
        new StringBuilder("NATIVE INIT TOOK ").append(initLength).append(" SEC").toString();
    }
	
	/**
	 * Every construction logs the build, but only the first instance gets through initOnce's
	 * guard.
	 */
	public GalveraImpl() {
        Log.i("Galvera", "Galvera SDK build: 1320");
		initOnce();
    }

	/**
	 * Blocks the calling thread, polling every 15 ms, until the recorder reports it has stopped.
	 * Interrupts are swallowed and polling goes on. Callers open their views only after this
	 * returns.
	 */
	private static void stopActiveRecording() {
		if (Galvera.isRecording()) {
			Galvera.stopRecording();
			while (Galvera.isRecording()) { try { Thread.sleep(15L); } catch (InterruptedException e) {}; }
		}
	}

	@Override
	public final boolean checkApiLevel() {
		if (android.os.Build.VERSION.SDK_INT < 14) {
			GalveraLog.info("Unsupported API level: " + android.os.Build.VERSION.SDK_INT);
			return false;
		}
		return true;
	}

	@Override
	public final void setClientCredentials(String clientId, String clientSecret, String redirectUri) {
	    if (clientId != null) {
            ClientCredentials.clientId = clientId;
            GalveraNativeBridge.setObject("clientId", ClientCredentials.clientId);
	    }
	    if (clientSecret != null) {
	        ClientCredentials.clientSecret = clientSecret;
	    }
	    if (redirectUri != null) {
        	ClientCredentials.redirectUri = redirectUri;
        }
	}

	@Override
	public final boolean openGalvera(IGalveraListener listener, Activity activity) {
		// The activity and listener are stored on every call, even when the method returns false
		// because startup already ran.
		ActivityHolder.set(activity, listener);
		if (BuildFlags.nativeStatus == NativeStatus.DISABLED) {
			ActivityHolder.setStatus(0);
		}
		// Startup runs only while sdkStatus is UNINITIALIZED and sets it to INITIALIZED at the
		// end, so a second call returns false and skips it.
		if (BuildFlags.sdkStatus == SdkStatus.UNINITIALIZED) {
			AnalyticsEventQueue.post("event/init", new AnalyticsEvent(BuildFlags.getExtraParams()));
			Settings.fetch();
			Recorder.init();
			Tracker.start();
			Account.setDeviceId(DeviceIds.getDeviceId());
			VideoStore.load();
			if (BuildValidator.needsValidation()) {
				BuildValidator.validate();
			}
			if (BuildFlags.isDebugMode()) {
				// Enables WebView debugging on the main thread when the API is available
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Method method;
					// If the reflective lookup fails, startup is still marked INITIALIZED and true
					// is returned; only the debugging step is skipped.
					try {
						method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
						method.setAccessible(true);
					} catch (Exception e) {
						BuildFlags.sdkStatus = SdkStatus.INITIALIZED;
						return true;
					}
					if (method != null) {
						new Handler(Looper.getMainLooper()).post(new WebDebuggingRunnable(this, method));
					}
				}
			}
			BuildFlags.sdkStatus = SdkStatus.INITIALIZED;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean canOpen() {
		// All five checks must pass, and they short-circuit left to right, so the API level is
		// checked before any configuration is read.
		return checkApiLevel() && BuildFlags.isEnabled() && ClientCredentials.isConfigured() && !BuildFlags.isBlocked() && !SystemInfo.isUnsupported();
	}
	
	@Override
	public final boolean hasPendingUpload() {
		Session recInfo = VideoStore.getLastSession();
		// Pending means a last session exists and its status is neither UPLOADED nor UPLOADING.
		return recInfo != null && recInfo.getStatus() != VideoStatus.UPLOADED
				&& recInfo.getStatus() != VideoStatus.UPLOADING;
	}

	@Override
	public final boolean uploadLastRecording() {
		// Goes through openWithPath, which runs the canOpen check a second time.
		if (canOpen() && hasPendingUpload()) {
			return openWithPath("/upload");
		} else {
			return false;
		}
	}

	@Override
	public final boolean showSharingModal() {
		if (canOpen() && hasPendingUpload()) {
			// Same stop, flush and post sequence as openWithPath, but it posts a sharing-modal
			// event and opens the modal instead of a path.
			stopActiveRecording();
			AnalyticsEventQueue.flush();
			AnalyticsEvent metadata = new AnalyticsEvent();
			metadata.put("eventType", "showGalveraSharingModalWithPath");
			metadata.put("path", "/sharing_modal");
			AnalyticsEventQueue.post("event/sdk", metadata);
			ViewLauncher.openSharingModal(ActivityMode.NEW_ACTIVITY, new SharingModalListener(this), 0);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean openDefault() {
		if (canOpen()) {
			// The default path comes from the holder's string table; if that lookup yields null,
			// openWithPath returns false.
			return openWithPath(ClientIdHolder.getString("kGalveraDefaultPathKey"));
		}
		GalveraLog.info("Could not open Galvera");
		return false;
	}

	@Override
	public final boolean openWithPath(String path) {
		// A null path returns false before any recording is stopped or any event is posted.
		if (canOpen() && path != null) {
			stopActiveRecording();
			// Earlier queued events are flushed first, then this view event is posted.
			AnalyticsEventQueue.flush();
			AnalyticsEvent metadata = new AnalyticsEvent();
			metadata.put("eventType", "showGalveraWithPathInternal");
			metadata.put("path", path);
			AnalyticsEventQueue.post("event/sdk", metadata);
			ViewLauncher.openPath(path, ActivityMode.NEW_ACTIVITY, new OpenListener(this));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean openFullscreenPanel() {
		// Works only while the held activity is a RecordingActivity. The runnable then acts on
		// whichever activity GalveraActivityCallbacks reports as current.
		final Activity activity = ActivityHolder.getActivity();
		if (activity != null && activity instanceof RecordingActivity) {
			activity.runOnUiThread(new ShowPanelRunnable(this));
			return true;
		}
		return false;
	}

	@Override
	public final void playLastRecording() {
		Session recInfo = VideoStore.getLastSession();
		// Unlike the open methods, this does not flush analytics and reports through the shared
		// resultListener instead of a fresh listener.
		if (canOpen() && recInfo != null) {
			stopActiveRecording();
			AnalyticsEvent metadata = new AnalyticsEvent();
			metadata.put("eventType", "playLastRecording");
			AnalyticsEventQueue.post("event/sdk", metadata);
			ViewLauncher.playSession(recInfo.getSessionId(), ActivityMode.NEW_ACTIVITY, resultListener);
		}
	}

	@Override
	public final void openVideo(int videoId) {
		// Joins the configured API base with the numeric id; for example, id 42 gives the path
		// /videos/42.
		String url = HttpResponses.buildUrl(ClientIdHolder.getString("kGalveraAPIURLKey"), "/videos/" + videoId);
		fetchVideo(url);
	}

	@Override
	public final void openVideoData(JSONObject videoData) {
		ViewLauncher.openVideoData(videoData, ActivityMode.NEW_ACTIVITY, new VideoDataListener(this));
	}

	@Override
	public final void fetchVideo(String path) {
		// GET with no body; FetchCallback receives the response.
		HttpResponses.request(HttpMethod.GET, path, (HttpEntity)null, (HttpCallback)new FetchCallback(this));
	}

	@Override
	public final String getLastVideoUrl() {
		if (Recorder.hasLastVideo()) {
			return Recorder.getLastVideo().url;
		}
		return null;
	}

	@Override
	public final void openWithMetadata(Map metadata) {
		// The map is converted to JSON and attached to the last session; nothing is opened here.
		JSONObject temp = (JSONObject)MetadataUtil.toJson(metadata);
		setPendingMetadata(temp);
	}

	@Override
	public final void setPendingMetadata(JSONObject metadata) {
		Session s = VideoStore.getLastSession();
		// With no last session, the metadata is dropped without a log.
		if (s != null) {
			s.setMetadata(metadata);
		}
	}

	@Override
	public final void setPendingMetadataJson(String jsonStr) {
		JSONObject temp;
		// Malformed JSON logs a warning and returns, leaving the session's metadata unchanged.
		try {
			temp = new JSONObject(jsonStr);
		} catch (JSONException e) {
			GalveraLog.warning("String to JSONObject conversion failed: " + e.getMessage());
			return;
		}
		setPendingMetadata(temp);
	}

	@Override
	public final boolean isRecordingSupported() {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecordingSupported");
	}

	@Override
	public final boolean isRecording() {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecording");
	}

	@Override
	public final boolean isPaused() {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "isPaused");
	}

	@Override
	public final boolean snapshotRenderbuffer() {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "snapshotRenderbuffer");
	}

	@Override
	public final void startRecording() {
		// startRecording and stopRecording pass true as the first flag and differ in the second;
		// pause, resume and thumbnail pass false for both.
		GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
	}

	@Override
	public final void stopRecording() {
		GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
	}

	@Override
	public final void pauseRecording() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "pauseRecording");
	}

	@Override
	public final void resumeRecording() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "resumeRecording");
	}

	@Override
	public final void setTargetFps(int target) {
		// Tuning values are stored on the bridge under fixed keys and passed through with no range
		// checks.
		GalveraNativeBridge.setInt("targetFPS", target);
	}

	@Override
	public final void setMotionFactor(int target) {
		GalveraNativeBridge.setInt("motionFactor", target);
	}

	@Override
	public final void setMaxRecordingMinutes(int target) {
		GalveraNativeBridge.setInt("maxRecordingMinutesLength", target);
	}

	@Override
	public final void setLowMemoryDevice(int target) {
		GalveraNativeBridge.setInt("lowMemoryDevice", target);
	}

	@Override
	public final void setDisableSingleCoreDevices(int target) {
		GalveraNativeBridge.setInt("disableSingleCoreDevices", target);
	}

	@Override
	public final boolean isSingleCoreDevice() {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "isSingleCoreDevice");
	}

	@Override
	public final void takeThumbnail() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "takeThumbnail");
	}

	@Override
	public final void setThumbnailWidth(int target) {
		GalveraNativeBridge.setInt("thumbnailWidth", target);
	}

	@Override
	public final void setThumbnailTextureId(int texId) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureId", texId);
	}

	@Override
	public final void setThumbnailTextureWidth(int width) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureWidth", width);
	}

	@Override
	public final void setThumbnailTextureHeight(int height) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureHeight", height);
	}

	@Override
	public final void scheduleDelayedAction(int actionId, int delaySeconds) {
		// Negative inputs are clamped: an id below 0 becomes 1 and a delay below 0 becomes 0, so
		// (-5, -3) schedules action 1 at once.
		if (actionId < 0) {
			actionId = 1;
		}
		if (delaySeconds < 0) {
			delaySeconds = 0;
		}
		// Each call creates its own Timer. Seconds are converted to milliseconds in int
		// arithmetic, e.g. 3 gives 3000. Delays above 2147483 seconds overflow to a negative
		// value, which Timer.schedule rejects with IllegalArgumentException.
		new Timer().schedule(new DelayedOpenTask(this, actionId), delaySeconds * 1000);
	}

	@Override
	public final void setSharingMetadata(HashMap data) {
		SharingMetadata.set(data);
	}

	@Override
	public final void setMetadataJson(String jsonStr) {
		JSONObject temp;
		try {
			// Malformed JSON logs a warning and returns, so no upload starts.
			temp = new JSONObject(jsonStr);
		} catch (JSONException e) {
			GalveraLog.warning("String to JSONObject conversion failed: " + e.getMessage());
			return;
		}
		uploadWithMetadata(temp);
	}

	@Override
	public final void showRecordingPanel() {
		// Nothing is shown when no activity has been set.
		Activity activity = ActivityHolder.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new RecordingPanelRunnable(this));
		}
	}

	@Override
	public final void clearCache() {
		Recorder.clearCache();
	}

	@Override
	public final void uploadWithMetadata(JSONObject metadata) {
		// Null metadata returns before the session is read.
		if (metadata == null) {
			return;
		}
		Session recInfo = VideoStore.getLastSession();
		// An upload starts for a last session in any status except UPLOADING, including UPLOADED.
		if (recInfo != null && recInfo.getStatus() != VideoStatus.UPLOADING) {
			try {
				// The caller's JSONObject is changed in place. Recording info is copied in first
				// and extra params second, both overwriting caller keys of the same name, so an
				// extra param beats a recording field with the same key.
				JSONObject info = recInfo.getRecordingInfo();
				Iterator keys = info.keys();
				String key;
				while (keys.hasNext()) {
					key = (String)keys.next();
					metadata.put(key, info.get(key));
				}

				JSONObject extraParams = BuildFlags.getExtraParams();
				keys = extraParams.keys();
				while (keys.hasNext()) {
					key = (String)keys.next();
					metadata.put(key, extraParams.get(key));
				}
				
				// title and services are filled in only when missing, while private,
				// override_private and upload_url are always overwritten.
				if (!metadata.has("title")) {
					metadata.put("title", "title");
				}
				metadata.put("private", "false");
				if (!metadata.has("services")) {
					metadata.put("services", "");
				}
				metadata.put("override_private", "false");
				metadata.put("upload_url", "/videos");
			} catch (JSONException e) {
				// ignored, the upload goes on with what was collected
			}
			recInfo.setUploadData(metadata);
			recInfo.getUploader().start();
		}	
	}

	/**
	 * Shared listener used by playLastRecording, built with this instance when the field is
	 * initialized.
	 */
	ResultListener resultListener = new ListenerAdapter(this);

	/**
	 * Static, so the guard covers every instance, and the static initNativeBridge can read
	 * initStartMillis.
	 */
	private static boolean initStarted = false;
	private static long initStartMillis = 0;
}
