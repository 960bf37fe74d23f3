package com.galvera.Galvera;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.config.UiState;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.AppInfo;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.encoding.EncoderInfo;
import com.galvera.Galvera.imageloader.CacheCleanupStarter;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only implementation of GalveraApi. It is created once by the static initializer of Galvera.
 */
public final class GalveraCore extends GalveraApi {
  /**
   * Listener for the view opened by playLastRecording
   */
  ActivityResultListener playbackListener = new ActivityResultBridge(this);
  /**
   * These fields are static, so native loading and listener registration happen at most once per
   * class load, however many instances exist.
   */
  private static boolean initStarted = false;
  private static long initStartTime = 0;
  private static long sessionStartTime = 0;

  	/**
  	 * Loads the native library and registers the SDK listeners, once
  	 */

  private synchronized void loadNativeLibrary() {
      // Everything below, including the listener registration, runs only on the first call.
      if (!initStarted) {
          initStarted = true;
          initStartTime = System.currentTimeMillis();

          // Image cache cleanup is posted to the main handler, so it runs later and not inside
          // this call.
          Config.createMainHandler().post(new CacheCleanupStarter());

          // The native library needs Android API level 16
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              // This check only sets DISABLED and does not return. The state test below is what
              // skips the load, while listener registration still happens.
              GalveraLog.info("Skipping libeveryplay.so load. Need Android SDK API level 16 or later, found: " + Build.VERSION.SDK_INT);
              DeviceInfo.sdkState = RuntimeState.DISABLED; // Settle to this state immediately
          }

          // Intel devices with ARM binary translation are not supported
          if(Build.CPU_ABI!=null && Build.CPU_ABI.contains("x86") 
             && Build.CPU_ABI2!=null && Build.CPU_ABI2.contains("arm")) {
              GalveraLog.info("Skipping libeveryplay.so load. Intel device with ARM binary translation (libhoudini) not supported yet.");
              DeviceInfo.sdkState = RuntimeState.DISABLED; // Settle to this state immediately
          }

          // Skip loading if runtime state is disabled or already loaded/initialized
          if (DeviceInfo.sdkState != RuntimeState.DISABLED &&
              DeviceInfo.sdkState != RuntimeState.LOADED && 
              DeviceInfo.sdkState != RuntimeState.INITIALIZED) {

              // Native library isn't ready during load
              GalveraNativeBridge.setBoolean("initialized", false);

              // Attempt to load libeveryplay.so
              try {
                  // The state becomes LOADED only if this returns. An UnsatisfiedLinkError sets
                  // DISABLED, and codec discovery is then skipped.
                  System.loadLibrary("galvera");
                  DeviceInfo.sdkState = RuntimeState.LOADED;

                  // Discover device capabilities
                  EncoderInfo.queryCodecs();
                  
                  // Without a server settings query, initialize native recorder now
                  if(DeviceSettings.isDisabled()) {
                      // Only when device settings are disabled is the native recorder initialized
                      // here. Otherwise this method never calls initNativeRecorder.
                      GalveraLog.info("Skipping server settings query, settling to auto-detecting device settings");
                      initNativeRecorder();
                  }
              } catch (UnsatisfiedLinkError e) {
                  DeviceInfo.sdkState = RuntimeState.DISABLED;
                  GalveraLog.error("Couldn't load libeveryplay.so: " + e);
              }
          }

      // Register all Galvera observers
      DeviceSettings.addListener(new DeviceSettingsListener(this));
      // The settings listener is added just before loading starts, so it is already in place for
      // the load's result. All listeners are registered even when the SDK is DISABLED.
      DeviceSettings.loadSettings();
      SessionManager.addListener(new RecordingEventListener(this));
      UploadManager.register(new UploadEventReporter(this));
      AccountManager.addLoginListener(new LoginEventListener(this));
      AccountManager.addLogoutListener(new LogoutEventListener(this));
      AbTestManager.addListener(new TestsLoadedListener(this));
    }
  }

  	/**
  	 * Does nothing once the state is DISABLED or INITIALIZED, so repeated calls are harmless.
  	 * Encoder hints are applied before the state and the native "initialized" flag are set.
  	 */
  	static void initNativeRecorder() {
      if (DeviceInfo.sdkState != RuntimeState.DISABLED && DeviceInfo.sdkState != RuntimeState.INITIALIZED) {
          // Check if we are running on an emulator
          if (GalveraNativeBridge.getBoolean("emulator", false)) {
              GalveraLog.info("Emulator environment detected, recording support disabled. Always test against a real device.");
              DeviceInfo.sdkState = RuntimeState.DISABLED;
          } else {
              // Notify native library about device encoder hints
              EncoderInfo.selectCodecs();
              
              // Mark init as done and move state to initialized
              DeviceInfo.sdkState = RuntimeState.INITIALIZED;
              // The native "initialized" flag was set false before loading, and this is the only
              // place it becomes true.
              GalveraNativeBridge.setBoolean("initialized", true);

              long initFinishedTime = System.currentTimeMillis();
              // Elapsed time since loadNativeLibrary began, in seconds. For example, a start at
              // 10000 ms and a finish at 12500 ms give 2.5.
              double secondsDiff = ((initFinishedTime-initStartTime)/1000.0);

              String log = "";
              log += "NATIVE INIT TOOK ";
              log += secondsDiff;
              log += " SEC";
          }
      }
  }

  	public GalveraCore() {
	    // Native loading runs during construction, which happens inside the static initializer of
	    // Galvera.
	    Log.i("Galvera", "Galvera SDK build: 1210");
      loadNativeLibrary();
  }

  	/**
  	 * Blocks the calling thread, polling every 15 ms, until the recorder reports it has stopped.
  	 * An interrupt does not end the wait. The view-opening paths call this before launching, so
  	 * recording has ended first.
  	 */
  	private static void stopRecordingIfActive() {
      if (Galvera.isRecording()) {
          Galvera.stopRecording();
          while(Galvera.isRecording()) {
              try {
                  Thread.sleep(15);
              } catch (InterruptedException e) {
              }
          }
      }
  }

  	/**
  	 * Checks whether the SDK is supported at runtime or not
  	 *
  	 * @return Returns <code>true</code> if the run-time Android API level is supported
  	 */

  @Override
  public final boolean isSupported() {
    // Galvera requires Android 4.0
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        GalveraLog.info("Unsupported API level: " + Build.VERSION.SDK_INT);
        return false;
    }
    return true;
  }

  	/**
  	 * Configures the oauth settings
  	 *
  	 * @param gameClientIdStr Oauth client id
  	 * @param gameClientSecretStr Oauth client secret
  	 * @param gameRedirectUriStr Oauth redirect uri
  	 */

  @Override
  public final void configure(String gameClientIdStr, String gameClientSecretStr, String gameRedirectUriStr) {
      // A null argument keeps the earlier value. Only the client id is also pushed to the native
      // layer.
      if(gameClientIdStr != null) {
          ClientConfig.clientId = gameClientIdStr;
          GalveraNativeBridge.setObject("clientId", ClientConfig.clientId);
      }
      if(gameClientSecretStr != null) {
          ClientConfig.clientSecret = gameClientSecretStr;
      }
      if(gameRedirectUriStr != null) {
          ClientConfig.redirectUri = gameRedirectUriStr;
      }
  }

  	/**
  	 * Initializes Galvera within the activity.
  	 *
  	 * @param activityListener callback listener instance
  	 * @param activity reference to the hosting activity
  	 */

  @Override
  public final boolean initialize(IGalveraListener activityListener, Activity activity) {
      // Attach activity and listener for later use
      GalveraActivityCallbacks.attach(activity, activityListener);

      // The activity and listener are attached first, so this delivery of code 0 has a target. It
      // happens on every call while DISABLED, not only the first.
      if (DeviceInfo.sdkState == RuntimeState.DISABLED) {
          GalveraActivityCallbacks.deliverOrQueue(0);
      }

      // Initialize views and services exactly once
      if (DeviceInfo.uiState == UiState.UNINITIALIZED) {

          // Submit event to Galvera analytics
          AnalyticsEvent event = new AnalyticsEvent(DeviceInfo.buildWebAppSettings());
          // This block runs only while uiState is UNINITIALIZED. uiState is set at the end, so an
          // exception thrown here leaves it UNINITIALIZED and a later call retries.
          AnalyticsEventQueue.queueEvent("event/init", event);

          // Initialize Galvera modules
          AccountManager.load();
          PrefetchManager.refresh();
          AbTestManager.setIdentity(DeviceIds.getAndroidId());
          SessionManager.loadSessionsFromDisk();

          // Check if build is expired or not
          if (AppInfo.isBuildExpired()) {
              AppInfo.runOnMainThread();
          }

          // Enable remote WebView debugging in dev environment
          if (DeviceInfo.isDevEnvironment() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              // The method is looked up by reflection, and any failure skips debugging. The call
              // itself is posted to the main looper because WebView methods must run on the UI
              // thread.
              Method setEnableMethod = null;
              try {
                  setEnableMethod = WebView.class.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
                  setEnableMethod.setAccessible(true);
              } catch (Exception e) { setEnableMethod = null; } // If method fails for any reason skip debugging
              if (setEnableMethod != null) {
                  new Handler(Looper.getMainLooper()).post(new MethodInvoker(this, setEnableMethod));
              }
          }

          DeviceInfo.uiState = UiState.INITIALIZED;
          return true;
      }
      return false;
  }

  	/**
  	 * Checks if Galvera can be shown at any given time.
  	 *
  	 * @return Returns <code>true</code> if Galvera can be shown, <code>false</code> otherwise
  	 */

  @Override
  public final boolean canBeShown() {
      // All five conditions must hold. When "don't keep activities" is on, or the player view is
      // already open, nothing can be shown.
      if (isSupported() && DeviceInfo.isReady() && ClientConfig.isConfigured() && 
          !DeviceInfo.isPlayerViewShown() && !DeviceUtils.checkDoNotKeepActivities()) {
          return true;
      }
      return false;
  }

  	/**
   * Checks if Galvera can be shown for sharing or not
   * @return Returns <code>True</code> if Galvera can be shown for sharing, <code>False</code> otherwise
   */

    @Override
    public final boolean canShowSharing() {
      EditSession activeSession = SessionManager.getActiveSession();
      // Sharing is allowed for any active session that is neither uploading nor uploaded.
      if (activeSession == null || activeSession.status == EditSession.SessionState.UPLOADED ||
          activeSession.status == EditSession.SessionState.UPLOADING) {
          return false;
      }

      return true;
   }

  	/**
   * Open Galvera into Sharing mode.
   * @return Returns <code>True</code> if Galvera was opened, <code>False</code> otherwise
   */

    @Override
    public final boolean showSharing() {
      if (canBeShown() && canShowSharing()) {
          // showWithPath checks canBeShown again and also stops any recording before opening.
          return showWithPath("/upload");
      }

      return false;
    }

  	/**
   * Show the Sharing modal dialog.
   * @return Returns <code>True</code>, if Galvera is showing for sharing, <code>False</code> otherwise
   */

    @Override
    public final boolean showSharingModal() {
      // The modal is launched without a path and reports results through ActivityResultRelay,
      // unlike showWithPath.
      if (canBeShown() && canShowSharing()) {
          // Make sure recording is stopped
          stopRecordingIfActive();

          // Start a new analytics session and track the event
          AnalyticsEventQueue.newSessionId();
          AnalyticsEvent event = new AnalyticsEvent();
          event.put("eventType", "showGalveraSharingModalWithPath");
          event.put("path", "/sharing_modal");
          AnalyticsEventQueue.queueEvent("event/sdk", event);

          ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, new ActivityResultRelay(this), 0);
          return true;
      }
      return false;
    }

  	/**
   * Open Galvera in normal mode.
   * @return Returns <code>True</code> if Galvera was opened, <code>False</code> otherwise
   */

    @Override
    public final boolean show() {
      if (canBeShown()) {
          // If the config value is null, showWithPath returns false and nothing opens.
          return showWithPath(Config.getConfigValue("kGalveraDefaultPathKey"));
      } else {
          GalveraLog.info("Could not open Galvera");
          return false;
      }
    }

  	/**
   * Open Galvera into a specific location.
   *
   * @param aPath view path to open
   * @return Returns <code>True</code> if Galvera was opened, <code>False</code> otherwise
   */

    @Override
    public final boolean showWithPath(String aPath) {
      // With a null path, this returns before recording is stopped or any analytics event is
      // queued.
      if (canBeShown() && aPath != null) {
          // Make sure SDK is not recording any video
          stopRecordingIfActive();

          // Start a new analytics session and track the event
          AnalyticsEvent event;
          // A new analytics session id is created before the event is queued, so the event belongs
          // to the new session.
          AnalyticsEventQueue.newSessionId();
          event = new AnalyticsEvent();
          event.put("eventType", "showGalveraWithPathInternal");
          event.put("path", aPath);
          AnalyticsEventQueue.queueEvent("event/sdk", event);

          ViewLauncher.openSocial(aPath, OpenType.NEW_ACTIVITY, new ActivityResultForwarder(this));
          return true;
      }
      return false;
    }

  	/**
   * Close Galvera view.
   * @return Returns <code>True</code> if Galvera could be hidden, <code>False</code> otherwise
   */

    @Override
    public final boolean hide() {
    Activity topActivity = DeviceInfo.getTopActivity();

      // Only an Galvera activity on top is hidden. The true result means the hide task was
      // posted, not that the activity has finished.
      if (topActivity != null && topActivity instanceof GalveraBaseActivity) {
          topActivity.runOnUiThread(new ShowOverlayRunnable(this));
          
          return true;
      }
      return false;
    }

  	/**
   * Plays the last recording video.
   */

    @Override
    public final void playLastRecording() {
      // Does nothing when Galvera cannot be shown or there is no active session. No result tells
      // the caller which happened.
      EditSession activeSession = SessionManager.getActiveSession();

      if (canBeShown() && activeSession != null) {
          // Make sure recording is stopped
          stopRecordingIfActive();

          AnalyticsEvent event;
          event = new AnalyticsEvent();
          event.put("eventType", "playLastRecording");
          AnalyticsEventQueue.queueEvent("event/sdk", event);

          ViewLauncher.openVideoEditor(activeSession.sessionId, OpenType.NEW_ACTIVITY, playbackListener);
      }
    }

  	/**
   * Plays a specific Galvera recording
   * @param videoId Identifier of the video to be played back
   */

    @Override
    public final void playVideoById(int videoId) {
      // The id is appended to the API base URL, for example "/videos/42" for id 42.
      String getVideoUrl = HttpHelper.joinUrl(Config.getConfigValue("kGalveraAPIURLKey"), "/videos/" + videoId);
      playVideoWithUrl(getVideoUrl);
    }

  	/**
   * Plays a video reference that can be played back.
   * @param videoJSONObject Metadata to use for playing back video
   */

    @Override
    public final void playVideoWithData(JSONObject videoJSONObject) {
      // This launches directly. Unlike the other show paths, it neither checks canBeShown nor
      // stops recording.
      ViewLauncher.openVideoPlayer(videoJSONObject, OpenType.NEW_ACTIVITY, new ActivityResultHandler(this));
    }

  	/**
   * Plays a video at a specific remote location.
   *
   * @param aUrl Remote url to acquire video metadata that can be played back
   */

    @Override
    public final void playVideoWithUrl(String aUrl) {
    // A null entity sends the GET request with no body. VideoResponseHandler handles the response.
    HttpEntity entity = null;
      ResponseHandler handler = new JsonResponseHandler(this);
      HttpHelper.executeWithEntity(HttpMethod.GET, aUrl, entity, handler);
    }

  	/**
   * Returns current access token
   * @return access token of the logged in user, or null
   */

    @Override
    public final String getAccessToken() {
      if(AccountManager.isLoggedIn()) {
          return AccountManager.getCurrent().accessToken;
      }
      return null;
    }

  	/**
   * Merges custom data to current session.
   *
   * @param customData Custom data set to be used with this application and users sessions
   */

    @Override
    public final void mergeSessionData(Map customData) {
      // The converted map must be a JSONObject, or the cast throws.
      JSONObject jsonObject = (JSONObject)Utils.toJson(customData);
      mergeSessionDataJson(jsonObject);
    }

  	/**
   * Merges custom data to current session (JSONObject method).
   *
   * @param customData Custom data JSONObject to be used with this application and users sessions
   */

    @Override
    public final void mergeSessionDataJson(JSONObject customData) {
     // Without an active session, the data is silently dropped.
     EditSession activeSession = SessionManager.getActiveSession();
      if (activeSession != null) {
          activeSession.mergeDeveloperData(customData);
      }
    }

  	/**
   * Merges custom data to current session (string method).
   *
   * @param customDataString Custom data string that will be converted to JSONObject
   */

    @Override
    public final void mergeSessionDataString(String customDataString) {
      try {
          // Invalid JSON is logged as a warning and nothing is merged.
          JSONObject jsonObject = new JSONObject(customDataString);
          mergeSessionDataJson(jsonObject);
      } catch (JSONException e) {
          GalveraLog.warning("String to JSONObject conversion failed: " + e.getMessage());
      }
    }

  	/**
   * Check if recording is supported in current device.
   * @return Returns <code>True</code> if current device is supported for recording, <code>False</code> otherwise
   */

    @Override
    public final boolean isRecordingSupported() {
      return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecordingSupported");
    }

  	/**
   * Check if native recorder is recording.
   * @return Returns <code>True</code> if native recorder is recording, <code>False</code> otherwise
   */

    @Override
    public final boolean isRecording() {
      return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecording");
    }

  	/**
   * Check if native recorder is paused.
   * @return Returns <code>True</code> if native recorder is paused, <code>False</code> otherwise
   */

    @Override
    public final boolean isPaused() {
      return GalveraNativeBridge.callStaticBooleanMethod(false, "isPaused");
    }

  	/**
   * Take a snapshot of current rendering.
   */

    @Override
    public final boolean snapshotRenderbuffer() {
      return GalveraNativeBridge.callStaticBooleanMethod(false, "snapshotRenderbuffer");
    }

  	/**
   * Start recording video
   */

    @Override
    public final void startRecording() {
      // Start and stop pass true as the first flag, while pause, resume and takeThumbnail pass
      // false. Keep each call's flags as they are.
      GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
    }

  	/**
   * Stop recording video.
   */

    @Override
    public final void stopRecording() {
      GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
    }

  	/**
   * Pause recording video.
   */

    @Override
    public final void pauseRecording() {
      GalveraNativeBridge.callStaticVoidMethod(false, false, "pauseRecording");
    }

  	/**
   * Resume recording video.
   */

    @Override
    public final void resumeRecording() {
      GalveraNativeBridge.callStaticVoidMethod(false, false, "resumeRecording");
    }

  	/**
   * Adjust target fps
   * @param fps frames per second
   */

    @Override
    public final void setTargetFps(int fps) {
      // Values go to the native layer without range checks. The same holds for the other setInt
      // calls below.
      GalveraNativeBridge.setInt("targetFPS", fps);
    }

  	/**
   * Set motion factor
   * @param factor motion factor
   */

    @Override
    public final void setMotionFactor(int factor) {
      GalveraNativeBridge.setInt("motionFactor", factor);
    }

  	/**
   * Restricts recording to given length
   * @param minutes maximum recording length in minutes
   */

    @Override
    public final void setMaxRecordingMinutesLength(int minutes) {
      GalveraNativeBridge.setInt("maxRecordingMinutesLength", minutes);
    }

  	/**
   * Restricts recording to given length
   * @param seconds maximum recording length in seconds
   */

    @Override
    public final void setMaxRecordingSecondsLength(int seconds) {
      GalveraNativeBridge.setInt("maxRecordingSecondsLength", seconds);
    }

  	/**
   * Sets the low-memory device mode
   *
   * @param enable a value for low memory devices
   */

    @Override
    public final void setLowMemoryDevice(int enable) {
      GalveraNativeBridge.setInt("lowMemoryDevice", enable);
    }

  	/**
   * Sets whether recording is disabled on single core devices.
   *
   * @param enable a disable single core devices
   */

    @Override
    public final void setDisableSingleCoreDevices(int enable) {
      GalveraNativeBridge.setInt("disableSingleCoreDevices", enable);
    }

  	/**
   * Is single core device.
   * @return Returns <code>True</code> if device has only single core, <code>False</code> otherwise
   */

    @Override
    public final boolean isSingleCoreDevice() {
      return GalveraNativeBridge.callStaticBooleanMethod(false, "isSingleCoreDevice");
    }

  	/**
   * Take a single thumbnail.
   */

    @Override
    public final void takeThumbnail() {
      GalveraNativeBridge.callStaticVoidMethod(false, false, "takeThumbnail");
    }

  	/**
   * Sets output width for snapshots / thumbnails
   * @param width a thumbnails width
   */

    @Override
    public final void setThumbnailWidth(int width) {
      GalveraNativeBridge.setInt("thumbnailWidth", width);
    }

  	/**
   * Sets target texture id for thumbnails.
   * @param textureId a thumbnails target texture id
   */

    @Override
    public final void setThumbnailTargetTextureId(int textureId) {
      GalveraNativeBridge.setInt("thumbnailTargetTextureId", textureId);
    }

  	/**
   * Sets target texture width for thumbnails.
   * @param width a thumbnails target texture width
   */

    @Override
    public final void setThumbnailTargetTextureWidth(int width) {
      GalveraNativeBridge.setInt("thumbnailTargetTextureWidth", width);
    }

  	/**
   * Sets target texture height for thumbnails.
   * @param height a thumbnails target texture height
   */

    @Override
    public final void setThumbnailTargetTextureHeight(int height) {
      GalveraNativeBridge.setInt("thumbnailTargetTextureHeight", height);
    }

  	/**
   * Auto-record for set duration seconds with given delay after calling method.
   * @param durationSeconds recording duration in seconds
   * @param delaySeconds delay before recording in seconds
   */

    @Override
    public final void autoRecordForSeconds(int durationSeconds, int delaySeconds) {
      // Apply defaults for negative duration and delay
      if(durationSeconds < 0) { durationSeconds = 1; }
      // For example, a delay of 3 schedules the task at 3000 ms. Every call creates a new Timer.
      if(delaySeconds < 0) { delaySeconds = 0; }

      Timer timer = new Timer();
      timer.schedule(new RecordingStartTask(this, durationSeconds), delaySeconds * 1000);
    }

  	/**
   * Set the theme.
   *
   * @param theme theme values to apply
   */

    @Override
    public final void setTheme(HashMap theme) {
      Theme.applyTheme(theme);
    }

  	/**
   * Sets the quality of the audio resampler; it can only change while not recording.
   * @param quality resampler quality
   */

    @Override
    public final void setAudioResamplerQuality(int quality) {
      if (isRecording()) {
          GalveraLog.info("Cannot change audio resampler quality while recording");
          return;
      }
      GalveraNativeBridge.setInt("audioResamplerQuality", quality);
    }

  	/**
   * Authorizes the user.
   */

    @Override
    public final void authorizeUser() {
      // Does nothing without a top activity. The authorization task runs on that activity's UI
      // thread.
      Activity topActivity = DeviceInfo.getTopActivity();
      if (topActivity != null) {
          topActivity.runOnUiThread(new AuthorizeUserTask(this));
      }
    }

  	/**
   * Deauthorizes the user.
   */

    @Override
    public final void deauthorizeUser() {
      AccountManager.logout();
    }

  	/**
   * Requests upload of the previously recorded video with the given data.
   *
   * @param hashMap upload data
   */

    @Override
    public final void uploadWithClientDataJson(JSONObject hashMap) {
      // The UPLOADING state blocks a new upload, but an already UPLOADED session does not.
      if (hashMap == null) return;

      EditSession session = SessionManager.getActiveSession();
      if (session == null || session.status == EditSession.SessionState.UPLOADING) return;

      // Append developer session data for upload
      try {
          // Keys are copied with put, so later sources win. Device and app settings override
          // session developer data, which overrides the caller's own keys.
          JSONObject developerDataMap = session.developerMetadata;
          Iterator it = developerDataMap.keys();
          String key; Object value;
          while(it.hasNext()) {
              key = (String) it.next();
              value = developerDataMap.get(key);
              hashMap.put(key, value);
          }

          // Append current app and user data for upload
          JSONObject infoMap = DeviceInfo.buildWebAppSettings();
          it = infoMap.keys();
          while(it.hasNext()) {
              key = (String) it.next();
              value = infoMap.get(key);
              hashMap.put(key, value);
          }
        
          // The caller may set "title" and "services", while "private", "override_private" and
          // "upload_url" are always overwritten.
          if (!hashMap.has("title")) {
                  hashMap.put("title", "title");
              }

          hashMap.put("private", "false");

              if (!hashMap.has("services")) {
                  hashMap.put("services", "");
              }

          hashMap.put("override_private", "false");
          hashMap.put("upload_url", "/videos");

      } catch(JSONException e) {
          // Ignore exception
      }

      // Initiate upload
      session.developerMetadata = hashMap;
      // The merged map replaces the session's developer data before the upload starts. If a
      // JSONException skipped some steps above, the upload still starts with the partly merged
      // map.
      session.upload.startSession();
    }

  	/**
   * Requests upload of the previously recorded video with the given data as a JSON string.
   *
   * @param hashMap upload data
   */

    @Override
    public final void uploadWithClientData(String hashMap) {
      try {
          // Invalid JSON is logged as a warning and no upload starts.
          JSONObject jsonObject = new JSONObject(hashMap);
          uploadWithClientDataJson(jsonObject);
      } catch (JSONException e) {
          GalveraLog.warning("String to JSONObject conversion failed: " + e.getMessage());
      }
    }
}
