/*
 * Implements the Galvera backend over a native recording library and the SDK's managers. Building
 * an instance runs initialize() once per class loader. That step loads the library, sets
 * DeviceInfo.sdkState to LOADED or DISABLED, and registers listeners for settings, sessions,
 * uploads, login, logout and A/B tests. initNative then moves the state to INITIALIZED, either
 * right away or later from DeviceSettingsListener. initGalvera attaches the host activity and runs
 * first-use loading. The view methods check canBeShown, stop any recording, queue an analytics
 * event and open a view through ViewLauncher with a result listener, while recording calls go by
 * name to GalveraNativeBridge.
 */
package com.galvera.Galvera;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.SettingsManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.UiState;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.model.Features;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.AppInfo;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.EditSession.SessionState;
import com.galvera.Galvera.encoding.EncoderInfo;
import com.galvera.Galvera.imageloader.CacheCleanupStarter;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.util.DeviceId;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.OpenType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Galvera SDK implementation backed by the native recording library.
 */
public final class GalveraSdk extends GalveraBackend {
	/**
	 * Guards initialize() so library loading and listener registration run once per class loader,
	 * however many GalveraSdk instances are built.
	 */
	private static boolean sInitialized = false;
	/**
	 * Set when initialize() runs; initNative measures its elapsed seconds from this time.
	 */
	private static long initStartMillis = 0;
	
	/**
	 * Used by playLastRecording, so results from the editor it opens are handled on the main
	 * thread after ActivityResultBridge's short delay.
	 */
	ActivityResultListener resultListener = new ActivityResultBridge(this);
	
	/**
	 * Initializes component listeners (once per class loader)
	 */
	private synchronized void initialize() {
		// Later instances return here, which skips loading the library and registering listeners a
		// second time.
		if (sInitialized) {
			return;
		}
		
		sInitialized = true;
		
		initStartMillis = System.currentTimeMillis();
		
		// CacheCleanupStarter is queued on the main handler from Config rather than run inline in the
		// constructor.
		Config.createMainHandler().post(new CacheCleanupStarter());

		/* Minimum API level for the native recording library */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			GalveraLog.info("Skipping libeveryplay.so load. Need Android SDK API "
					+ "level 16"
					+ " or later, found: " + Build.VERSION.SDK_INT);
			// Below API 16 the state is forced to DISABLED, so the load block below is skipped.
			DeviceInfo.sdkState = RuntimeState.DISABLED;
		}
		
		// The load is tried only from a state other than DISABLED, LOADED or INITIALIZED, so a
		// refused device or an earlier load is not retried.
		if (DeviceInfo.sdkState != RuntimeState.DISABLED
				&& DeviceInfo.sdkState != RuntimeState.LOADED
				&& DeviceInfo.sdkState != RuntimeState.INITIALIZED) {
			// The native flag starts false; initNative sets it true as its last step.
			GalveraNativeBridge.setBoolean("initialized", false);
			
			try {
				// The platform maps this name to libgalvera.so. A missing or incompatible library
				// throws UnsatisfiedLinkError, which is caught below and leaves the state
				// DISABLED.
				System.loadLibrary("galvera");
				DeviceInfo.sdkState = RuntimeState.LOADED;

				// With DeviceSettings disabled, native setup finishes here instead of waiting for
				// the settings callbacks that DeviceSettingsListener handles.
				if (DeviceSettings.isDisabled()) {
					GalveraLog.info("Skipping server settings query, settling to "
									+ "auto-detecting device settings");
					GalveraSdk.initNative();
				}
			} catch (UnsatisfiedLinkError e) {
				DeviceInfo.sdkState = RuntimeState.DISABLED;
				GalveraLog.error("Couldn't load libeveryplay.so: " + e);
			}
		}

		// Listeners are registered even when the library failed to load, and each one holds this
		// instance.
		DeviceSettings.addListener(new DeviceSettingsListener(this));

		SessionManager.addListener(new VideoSessionListener(this));

		UploadManager.register(new UploadEventReporter(this));

		AccountManager.addLoginListener(new LoginEventListener(this));

		AccountManager.addLogoutListener(new LogoutEventListener(this));
		
		AbTestManager.addListener(new TestsLoadedListener(this));
	}
	
	/**
	 * Finishes native initialization once the library is loaded and the
	 * device settings allow recording.
	 */
	static void initNative() {
		// Returns for DISABLED or INITIALIZED, so repeated calls from settings updates do nothing
		// once setup has finished or been refused.
		if (DeviceInfo.sdkState == RuntimeState.DISABLED
				|| DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
			return;
		}
		
		// Native flags are read with a default of false, so a flag the library does not report
		// counts as unset; for ndkIsSupported that disables recording.
		if (GalveraNativeBridge.getBoolean("emulator", false)) {
			GalveraLog.info("Emulator environment detected, recording"
					+ " support disabled. Always test against a real device.");
			DeviceInfo.sdkState = RuntimeState.DISABLED;
			return;
		}
		
		if (!GalveraNativeBridge.getBoolean("ndkIsSupported", false)) {
			String arch = GalveraNativeBridge.getString("ndkArch", "unknown");
			
			DeviceInfo.sdkState = RuntimeState.DISABLED;
			return;
		}
		
		try {
		    // The driver directory is handed over only when native code reports a cached driver,
		    // and any exception here is caught so setup goes on.
		    if (GalveraNativeBridge.getBoolean("ndkDriverCached", false)) {
			GalveraNativeBridge.setString("ndkDriverCache", Features.getDriverDir());
		    }
		} catch (Exception e) {
		    e.toString();
		}
		
		// On the server path, DeviceSettingsListener sets up the recorder and applies the encoder
		// hints. Only the local path has to detect defaults here.
		if (DeviceSettings.isDisabled()) {
			// Codecs are queried before one is selected.
			EncoderInfo.queryCodecs();
			EncoderInfo.selectCodecs();
		}
		
		SettingsManager.setFailsafe(1);
		
		// Setting INITIALIZED makes the guard at the top return on every later call; the native
		// flag is set after the Java state.
		DeviceInfo.sdkState = RuntimeState.INITIALIZED;
		GalveraNativeBridge.setBoolean("initialized", true);
		
		// Seconds since initialize(): for example, a start at 1000 ms and arrival here at 3500 ms
		// gives 2.5.
		double secs = (double)
			(System.currentTimeMillis() - initStartMillis) / 1000.0;
	}
	
	/**
	 * Every Play SDK entry point, initializes the components needed
	 * for the library to work on first run.
	 */
	public GalveraSdk() {
		// Each construction logs, but only the first one does any setup.
		Log.i("Galvera", "Galvera SDK build: 1540");

		initialize();
	}
	
	/**
	 * Requests a stop, then polls every 15 ms until native recording reports stopped. The loop has
	 * no time limit and ignores interrupts, so the calling thread waits for as long as that takes.
	 */
	private static void stopRecordingIfActive() {
		if (Galvera.isRecording()) {
			Galvera.stopRecording();
			while (Galvera.isRecording()) {
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	@Override
	public boolean isSupported() {
		// Below API 14 the SDK is reported unsupported, which makes canBeShown refuse every view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			GalveraLog.info("Unsupported API level: " + Build.VERSION.SDK_INT);
			return false;
		}
		
		return true;
	}

	@Override
	public void configureGalvera(String endPointSubPath,
			String endPointVersion, String endPointProtocol) {
		// Each non-null argument overwrites one ClientConfig field, and null keeps the old value.
		// endPointSubPath becomes clientId, the only one also pushed to the native side.
		if (endPointSubPath != null) {
			ClientConfig.clientId = endPointSubPath;
			GalveraNativeBridge.setObject("clientId",
					ClientConfig.clientId);
		}
		if (endPointVersion != null) {
			ClientConfig.clientSecret = endPointVersion;
		}
		if (endPointProtocol != null) {
			ClientConfig.redirectUri = endPointProtocol;
		}
	}
	
	@Override
	public boolean initGalvera(IGalveraListener listener, Activity activity) {
		// Attaching runs before the disabled check, so the status 0 reported next comes after this
		// activity and listener are registered.
		GalveraActivityCallbacks.attach(activity, listener);

		if (DeviceInfo.sdkState == RuntimeState.DISABLED) {
			GalveraActivityCallbacks.deliverOrQueue(0);
		}
		
		// First-use loading runs only while the UI state is UNINITIALIZED and then sets it to
		// INITIALIZED. Only the first call returns true; later calls just re-attach and return
		// false.
		if (DeviceInfo.uiState == UiState.UNINITIALIZED) {
			// The init analytics event is queued before settings, accounts, prefetch, the A/B
			// identity and saved sessions load.
			AnalyticsEventQueue.queueEvent("event/init", new AnalyticsEvent(DeviceInfo.buildWebAppSettings()));
			DeviceSettings.loadSettings();
			AccountManager.load();
			PrefetchManager.refresh();
			AbTestManager.setIdentity(DeviceId.getAndroidId());
			
			SessionManager.loadSessionsFromDisk();

			if (AppInfo.isBuildExpired()) {
				AppInfo.runOnMainThread();
			}

			if (DeviceInfo.isDevEnvironment()) {
				/* Enable WebView debugging where the platform supports it */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						// The method is looked up by reflection; any exception from the lookup or
						// the call is caught, and debugging stays as it was.
						final Method enableDebugMethod = WebView.class
								.getMethod("setWebContentsDebuggingEnabled", 
										Boolean.TYPE);
						enableDebugMethod.setAccessible(true);
						
						if (enableDebugMethod != null) {
							// The call itself runs later on the main looper.
							new Handler(Looper.getMainLooper()).post(
									new Runnable() {
								@Override
								public void run() {
									try {
										enableDebugMethod.invoke(null, true);
									} catch (Exception e) {}
								}
							});
						}
					} catch (Exception e) {}
				}
			}
			
			DeviceInfo.uiState = UiState.INITIALIZED;
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean canBeShown() {
		// All five checks must pass. If any one fails, every Galvera view is refused.
		if (isSupported() && DeviceInfo.isReady()
				&& ClientConfig.isConfigured() && !DeviceInfo.isPlayerViewShown()
				&& !DeviceUtils.checkDoNotKeepActivities()) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean canShowSharing() {
		// Sharing needs a current session with at least one SCREEN track item that is neither
		// uploaded nor uploading; a session with zero screen items returns false.
		EditSession session = SessionManager.getCurrentSession();

		if (session != null
				&& session.getItems(TrackType.SCREEN).size() > 0
				&& session.status != SessionState.UPLOADED
				&& session.status != SessionState.UPLOADING) {
			return true;
		}

		return false;
	}

	@Override
	public boolean showGalveraSharing() {
		if (canBeShown() && canShowSharing()) {
			// showGalveraPage repeats the canBeShown check before it opens the upload page.
			return this.showGalveraPage("/upload");
		} else {
			return false;
		}
	}
	
	@Override
	public boolean showGalveraSharingModal() {
		if (canBeShown() && canShowSharing()) {
			// Recording is stopped, the analytics session id is renewed and the event is queued,
			// in that order, before the modal opens; true means the modal was launched.
			stopRecordingIfActive();
			
			AnalyticsEventQueue.newSessionId();

			AnalyticsEvent eb = new AnalyticsEvent();
			eb.put("eventType", 
					"showGalveraSharingModalWithPath");
			eb.put("path", "/sharing_modal");
			AnalyticsEventQueue.queueEvent("event/sdk", eb);
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY,
					new ActivityResultRelay(this), 0);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean showGalvera() {
		if (canBeShown()) {
			// The default path comes from the kGalveraDefaultPathKey config value.
			return this.showGalveraPage(Config.getConfigValue("kGalveraDefaultPathKey"));
		} else {
			GalveraLog.info("Could not open Galvera");
			return false;
		}
	}

	@Override
	public boolean showGalveraPage(String specificPage) {
		// A null page is refused in the same way as a failed canBeShown check.
		if (this.canBeShown() && specificPage != null) {
			// The order matches the modal: stop recording, renew the session id, queue the event
			// with the path, then open the page.
			stopRecordingIfActive();
			
			AnalyticsEventQueue.newSessionId();

			AnalyticsEvent eb = new AnalyticsEvent();
			eb.put("eventType", 
					"showGalveraWithPathInternal");
			eb.put("path", specificPage);
			AnalyticsEventQueue.queueEvent("event/sdk", eb);
			ViewLauncher.openSocial(specificPage,
					OpenType.NEW_ACTIVITY, new ActivityResultForwarder(this));
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean hideGalvera() {
		// Only a GalveraBaseActivity is finished, and true means the finish was posted to the UI
		// thread, not that it has run.
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		if (activity != null &&
				activity instanceof GalveraBaseActivity) {
			activity.runOnUiThread(new ShowOverlayRunnable(this));
			return true;
		}
		return false;
	}

	@Override
	public void playLastRecording() {
		EditSession session = SessionManager.getCurrentSession();

		// Nothing happens, and nothing is reported, when views are refused or no session exists.
		if (canBeShown() && session != null) {
			stopRecordingIfActive();

			AnalyticsEvent eb = new AnalyticsEvent();
			eb.put("eventType", "playLastRecording");
			AnalyticsEventQueue.queueEvent("event/sdk", eb);

			// The editor's result comes back through resultListener, the delayed bridge.
			ViewLauncher.openVideoEditor(
					session.sessionId,
					OpenType.NEW_ACTIVITY, resultListener);
		}
	}

	@Override
	public void playVideo(int videoId) {
		// Builds the video URL from the API base and then fetches it; for example, id 42 joins the
		// kGalveraAPIURLKey value with "/videos/42".
		playVideo(HttpHelper.joinUrl(
				Config.getConfigValue("kGalveraAPIURLKey"), "/videos/" + videoId));
	}
	
	@Override
	public void playVideo(JSONObject videoData) {
			// Unlike the bridge, ActivityResultHandler opens the next view at once on the thread
			// that delivers the result. This overload does not check canBeShown.
			ViewLauncher.openVideoPlayer(videoData, OpenType.NEW_ACTIVITY,
					new ActivityResultHandler(GalveraSdk.this));
	}

	@Override
	public void playVideo(String videoApiUrl) {
		// Sends a GET with no body; the response text goes to JsonResponseHandler, which plays the
		// object it parses.
		HttpHelper.executeWithEntity(
				HttpMethod.GET, 
				videoApiUrl, (HttpEntity) null, 
				new JsonResponseHandler(this));
	}

	@Override
	public String getAccessToken() {
		// Returns null when no account is logged in.
		if (AccountManager.isLoggedIn()) {
			return AccountManager.getCurrent().accessToken;
		}
		
		return null;
	}

	@Override
	public void mergeSessionDeveloperData(Map sessionData) {
		// The cast expects Utils.toJson to return a JSONObject for a Map; any other result throws
		// ClassCastException.
		JSONObject jsonData = (JSONObject) Utils.toJson(sessionData);
		mergeSessionDeveloperData(jsonData);
	}

	@Override
	public void mergeSessionDeveloperData(JSONObject sessionData) {
		// With no current session the data is dropped without notice.
		EditSession session = SessionManager.getCurrentSession();
		if (session != null) {
			session.mergeDeveloperData(sessionData);
		}
	}

	@Override
	public void mergeSessionDeveloperData(String sessionData) {
		// Text that does not parse as a JSON object is logged and dropped.
		try {
			JSONObject jsonData = new JSONObject(sessionData);
			mergeSessionDeveloperData(jsonData);
		} catch (JSONException e) {
			GalveraLog.warning("String to JSONObject conversion failed: " + e.getMessage());
		}
	}
	
	@Override
	public boolean isRecordingSupported() {
		// This and the recording calls that follow invoke native methods looked up by name through
		// GalveraNativeBridge.
		return GalveraNativeBridge.callStaticBooleanMethod (false, "isRecordingSupported");
	}
	
	@Override
	public boolean isRecording() {
		return GalveraNativeBridge.callStaticBooleanMethod (false, "isRecording");
	}
	@Override
	public boolean isPaused() {
		return GalveraNativeBridge.callStaticBooleanMethod (false, "isPaused");
	}
	@Override
	public boolean snapshotRenderbuffer() {
		return GalveraNativeBridge.callStaticBooleanMethod (false, "snapshotRenderbuffer");
	}
	@Override
	public void startRecording() {
		GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
	}
	@Override
	public void stopRecording() {
		GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
	}
	@Override
	public void pauseRecording() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "pauseRecording");
	}
	@Override
	public void resumeRecording() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "resumeRecording");
	}
	@Override
	public void setTargetFPS (int value) {
		// This setter and those below store named native integers without any range check.
		GalveraNativeBridge.setInt("targetFPS", value);
	}
	@Override
	public void setMotionFactor (int value) {
		GalveraNativeBridge.setInt("motionFactor", value);
	}
	@Override
	public void setMaxRecordingMinutesLength (int value) {
		// Stored in seconds under the same key as setMaxRecordingSecondsLength, so 3 minutes
		// becomes 180 and whichever setter runs last wins. Minutes above 35791394 overflow the int
		// product.
		GalveraNativeBridge.setInt("maxRecordingSecondsLength", value * 60);
	}
	@Override
	public void setMaxRecordingSecondsLength (int value) {
		GalveraNativeBridge.setInt("maxRecordingSecondsLength", value);
	}
	@Override
	public void setLowMemoryDevice (int value) {
		GalveraNativeBridge.setInt("lowMemoryDevice", value);
	}
	@Override
	public void setDisableSingleCoreDevices (int value) {
		GalveraNativeBridge.setInt("disableSingleCoreDevices", value);
	}
	@Override
	public boolean isSingleCoreDevice () {
		return GalveraNativeBridge.callStaticBooleanMethod(false, "isSingleCoreDevice");
	}
	@Override
	public void takeThumbnail() {
		GalveraNativeBridge.callStaticVoidMethod(false, false, "takeThumbnail");
	}
	@Override
	public void setThumbnailTargetTextureId (int textureId) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureId", textureId);
	}
	@Override
	public void setThumbnailTargetTextureWidth (int textureWidth) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureWidth", textureWidth);
	}
	@Override
	public void setThumbnailTargetTextureHeight (int textureHeight) {
		GalveraNativeBridge.setInt("thumbnailTargetTextureHeight", textureHeight);
	}	
	
	@Override
	public void autoRecordForSeconds(int seconds, int delaySeconds) {
		// A negative duration becomes 1 second and a negative delay becomes 0, so (-5, -2) records
		// for 1 s starting now; a duration of 0 is kept as it is.
		if (seconds < 0) {
			seconds = 1;
		}
		
		if (delaySeconds < 0) {
			delaySeconds = 0;
		}
		
		// Each call makes its own Timer. RecordingStartTask starts recording after delaySeconds
		// and stops it seconds later, so (10, 3) records from 3 s to 13 s.
		Timer timer = new Timer();
	    timer.schedule(new RecordingStartTask(this, seconds), delaySeconds * 1000);
	}

	@Override
	public void setTheme(HashMap theme) {
		Theme.applyTheme(theme);
	}

	@Override
	public void setAudioResamplerQuality(int quality) {
		// The quality can change only while not recording; a call during recording is logged and
		// ignored.
		if (isRecording()) {
			GalveraLog.info("Cannot change audio resampler quality while recording");
			return;
		}
		
		GalveraNativeBridge.setInt("audioResamplerQuality", quality);
	}
}
