/*
 * Acts as the SDK backend. Construction runs a one-time setup that loads the native library,
 * tracks progress in DeviceInfo.sdkState (DISABLED, LOADED, INITIALIZED) and registers event
 * listeners. initNativeEngine finishes the native setup. Public calls then take one of two paths:
 * recording controls and settings are forwarded by name to GalveraNativeBridge, while UI entry
 * points first pass canBeShown, stop any recording, queue an analytics event and open a view
 * through ViewLauncher. Each opened view reports back through an ActivityResultListener that maps
 * result codes 50001 to 50004 onto the next view and passes itself along, so the chain keeps
 * going. initGalvera attaches the host activity and listener and does the one-time UI setup.
 */
package com.galvera.Galvera;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.SettingsManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.config.UiState;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.model.Features;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.data.AppInfo;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.encoding.EncoderInfo;
import com.galvera.Galvera.imageloader.CacheCleanupStarter;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalveraImpl extends GalveraBackend {

    /**
     * Static so the setup in initialize runs once per process, even if several instances are
     * constructed.
     */
    private static boolean initialized = false;
    /**
     * Recorded when initialize starts, so initNativeEngine can measure the time from that point to
     * the end of native setup.
     */
    private static long initStartTimeMillis = 0;

    /**
     * Called from the constructor. The static flag is set first, so a later construction skips
     * every step below, including the listener registrations, which would otherwise be added
     * twice.
     */
    private synchronized void initialize() {
        if ( !initialized ) {
            initialized = true;

            initStartTimeMillis = System.currentTimeMillis();
            // Cache cleanup is posted to the main handler rather than run inline, so it happens
            // after the constructor returns.
            Config.createMainHandler().post( new CacheCleanupStarter() );

            // Devices below API level 16 are marked DISABLED here, which makes the library load
            // below and initNativeEngine both skip their work.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                GalveraLog.info( "Skipping libeveryplay.so load. Need Android SDK API level 16 or later, found: " + Build.VERSION.SDK_INT );
                DeviceInfo.sdkState = RuntimeState.DISABLED;
            }

            // The library is loaded only from a state that is not yet DISABLED, LOADED or
            // INITIALIZED. The native flag "initialized" is cleared first and is set to true only
            // at the end of initNativeEngine.
            if ( DeviceInfo.sdkState != RuntimeState.DISABLED && DeviceInfo.sdkState != RuntimeState.LOADED && DeviceInfo.sdkState != RuntimeState.INITIALIZED ) {
                GalveraNativeBridge.setBoolean( "initialized", false );
                try {
                    System.loadLibrary( "galvera" );
                    DeviceInfo.sdkState = RuntimeState.LOADED;
                    // When device settings are disabled, native init runs right away. Otherwise
                    // initialize does not call initNativeEngine, and the state stays LOADED.
                    if ( DeviceSettings.isDisabled() ) {
                        GalveraLog.info( "Skipping server settings query, settling to auto-detecting device settings" );
                        initNativeEngine();
                    }
                } catch ( UnsatisfiedLinkError e ) {
                    // A failed load marks the SDK DISABLED instead of throwing, so the constructor
                    // still completes and the listeners below are still registered.
                    DeviceInfo.sdkState = RuntimeState.DISABLED;
                    GalveraLog.warning( "Couldn't load libeveryplay.so: " + e );
                }
            }
            // Each listener is given this instance, so events from settings, sessions, uploads,
            // login, logout and A/B tests reach back into this backend.
            DeviceSettings.addListener( new DeviceSettingsListener( this ) );
            SessionManager.addListener( new RecordingEventListener( this ) );
            UploadManager.register( new UploadEventReporter( this ) );
            AccountManager.addLoginListener( new LoginEventListener( this ) );
            AccountManager.addLogoutListener( new LogoutEventListener( this ) );
            AbTestManager.addListener( new TestsLoadedListener( this ) );
        }
    }

    /**
     * Package-visible and static, so code outside initialize can trigger it. The state guard makes
     * repeat calls no-ops once the state is INITIALIZED or DISABLED.
     */
    static void initNativeEngine() {
        if ( DeviceInfo.sdkState != RuntimeState.DISABLED && DeviceInfo.sdkState != RuntimeState.INITIALIZED ) {
            //   Check for emulator environment
            if ( GalveraNativeBridge.getBoolean( "emulator", false ) ) {
                GalveraLog.info( "Emulator environment detected, recording support disabled. Always test against a real device." );
                // An emulator or an unsupported architecture ends init early with DISABLED, so
                // INITIALIZED and the native "initialized" flag are never set.
                DeviceInfo.sdkState = RuntimeState.DISABLED;
                return;
            }

            //   Check that we are on a supported recording architecture
            if ( !GalveraNativeBridge.getBoolean( "ndkIsSupported", false ) ) {
                new StringBuilder( "ndkIsSupported == false (" ).append( GalveraNativeBridge.getString( "ndkArch", "unknown" ) ).append( ")" );
                DeviceInfo.sdkState = RuntimeState.DISABLED;
                return;
            }

            try {
                // The driver directory is handed to the native side only when it reports a cached
                // driver. Any exception here is caught, so init goes on to the codec and failsafe
                // steps.
                if ( GalveraNativeBridge.getBoolean( "ndkDriverCached", false ) ) {
                    GalveraNativeBridge.setString( "ndkDriverCache", Features.getDriverDir() );
                }
            } catch ( Exception e ) {
                e.toString();
            }

            // Codecs are queried and selected locally only in the disabled-settings case, the same
            // condition under which initialize calls this method directly.
            if ( DeviceSettings.isDisabled() ) {
                EncoderInfo.queryCodecs();
                EncoderInfo.selectCodecs();
            }

            SettingsManager.setFailsafe( 1 );

            // The state is set to INITIALIZED before the native flag, and both are set only after
            // the earlier checks passed.
            DeviceInfo.sdkState = RuntimeState.INITIALIZED;
            GalveraNativeBridge.setBoolean( "initialized", true );

            // For example, if initialize started at 10000 ms and this runs at 12500 ms, the
            // elapsed time is 2500 / 1000.0 = 2.5 seconds.
            double elapsedSeconds = ( System.currentTimeMillis() - initStartTimeMillis ) / 1000.0;
            new StringBuilder( "NATIVE INIT TOOK " ).append( elapsedSeconds ).append( " SEC" );
        }
    }

    public GalveraImpl() {
        Log.i( "Galvera", "Galvera SDK build: 1561" );
        // The shared one-time setup runs on every construction, but only the first construction
        // does any work.
        initialize();
    }

    @Override
    public final boolean isSupported() {
        // The threshold here is API level 14, while initialize disables native recording below API
        // level 16. So on API levels 14 and 15 this returns true even though recording is
        // disabled.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            GalveraLog.info( "Unsupported API level: " + Build.VERSION.SDK_INT );
            return false;
        }
        return true;
    }

    @Override
    public final void configureGalvera(String clientId, String clientSecret, String developerData) {
        // A null argument leaves the earlier value in ClientConfig unchanged. Only the client id
        // is also pushed to the native bridge.
        if ( clientId != null ) {
            ClientConfig.clientId = clientId;
            GalveraNativeBridge.setObject( "clientId", ClientConfig.clientId );
        }
        if ( clientSecret != null ) {
            ClientConfig.clientSecret = clientSecret;
        }
        if ( developerData != null ) {
            ClientConfig.redirectUri = developerData;
        }
    }

    @Override
    public final boolean initGalvera(IGalveraListener listener, Activity context) {
        // The activity and listener are attached before any other step, so they are recorded even
        // on a repeated call that returns false.
        GalveraActivityCallbacks.attach( context, listener );

        if ( DeviceInfo.sdkState == RuntimeState.DISABLED ) {
            // A disabled SDK only delivers or queues code 0 to the listener. The UI setup below
            // still runs.
            GalveraActivityCallbacks.deliverOrQueue( 0 );
        }

        // The UI setup runs once. Later calls find uiState INITIALIZED and return false.
        if ( DeviceInfo.uiState == UiState.UNINITIALIZED ) {
            AnalyticsEventQueue.queueEvent( "event/init", new AnalyticsEvent( DeviceInfo.buildWebAppSettings() ) );

            DeviceSettings.loadSettings();

            AccountManager.load();
            PrefetchManager.refresh();
            AbTestManager.setIdentity( DeviceIds.getAndroidId() );

            SessionManager.loadSessionsFromDisk();

            if ( AppInfo.isBuildExpired() ) {
                AppInfo.runOnMainThread();
            }

            //   Enable WebView remote debugging on debug builds
            if ( DeviceInfo.isDevEnvironment() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                Method m = null;
                try {
                    // setWebContentsDebuggingEnabled is looked up by reflection with a boolean
                    // parameter. If the lookup fails, the state is still marked INITIALIZED and
                    // the method returns true, skipping only the posting step.
                    m = WebView.class.getMethod( "setWebContentsDebuggingEnabled", Boolean.TYPE );
                    m.setAccessible( true );
                } catch ( Exception e ) {
                    DeviceInfo.uiState = UiState.INITIALIZED;
                    return true;
                }

                if ( m != null ) {
                    final Method debugMethod = m;
                    // The posted runnable is built with the looked-up method and runs later on the
                    // main looper, not on the calling thread.
                    new Handler( Looper.getMainLooper() ).post( new MethodInvoker( this, debugMethod ) );
                }
            }

            DeviceInfo.uiState = UiState.INITIALIZED;
            return true;
        }

        return false;
    }

    @Override
    public final boolean canBeShown() {
        // All five conditions must hold: a supported API level, a ready device, a configured
        // client, no player view already shown, and the "always finish activities" device setting
        // off.
        if ( isSupported() && DeviceInfo.isReady() && ClientConfig.isConfigured() && !DeviceInfo.isPlayerViewShown() && !GalveraDevice.isAlwaysFinishActivities() ) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean canShowSharing() {
        EditSession cs = SessionManager.getActiveSession();
        // Sharing needs an active session with at least one SCREEN item that is neither uploaded
        // nor uploading. No active session gives false.
        if ( cs != null && cs.getItems( TrackType.SCREEN ).size() > 0 && cs.status != EditSession.SessionState.UPLOADED && cs.status != EditSession.SessionState.UPLOADING ) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean showGalveraSharing() {
        if ( !canBeShown() || !canShowSharing() ) {
            return false;
        }

        // The page is "/upload". showGalveraPage runs canBeShown again and opens the social view
        // at that path.
        return showGalveraPage( "/upload" );
    }

    @Override
    public final boolean showGalveraSharingModal() {
        if ( !canBeShown() || !canShowSharing() ) {
            return false;
        }

        // Any running recording is stopped and awaited before a new analytics session id is
        // started, so the modal never opens while recording.
        stopRecordingAndWait();
        AnalyticsEventQueue.newSessionId();

        //   Add analytics event
        AnalyticsEvent event = new AnalyticsEvent();
        event.put( "eventType", "showGalveraSharingModalWithPath" );
        event.put( "path", "/sharing_modal" );
        AnalyticsEventQueue.queueEvent( "event/sdk", event );

        // The anonymous listener handles the modal's result. For each follow-up view it passes
        // itself as the listener, so every result in the chain is handled the same way.
        ViewLauncher.openSharingModal( OpenType.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent intent, Bundle resultBundle) {
                switch ( resultCode ) {
                    case 50001:
                        // The path comes from the result bundle. If the key is missing, the
                        // configured default path is used.
                        ViewLauncher.openSocial( resultBundle.getString( "path", Config.getConfigValue( "kGalveraDefaultPathKey" ) ), OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50002:
                        ViewLauncher.openSharingModal( OpenType.NEW_ACTIVITY, this, 0 );
                        break;

                    case 50003:
                        JSONObject messageObj = null;
                        try {
                            // A missing "videoData" key parses as "{}". If parsing throws,
                            // messageObj stays null and is still passed to openVideoPlayer.
                            messageObj = new JSONObject( resultBundle.getString( "videoData", "{}" ) );
                        } catch ( Exception e ) {
                            GalveraLog.error( "Could not form JSONData" );
                        }
                        ViewLauncher.openVideoPlayer( messageObj, OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50004:
                        // The "sessionId" value, or null if it is missing, is used as the video id
                        // for the editor.
                        String videoId = resultBundle.getString( "sessionId", null );
                        ViewLauncher.openVideoEditor( videoId, OpenType.NEW_ACTIVITY, this );
                        break;

                    default:
                        GalveraLog.info( "Unhandled resultCode: " + resultCode );
                }
            }
        }, 0 );

        return true;
    }

    @Override
    public final boolean showGalvera() {
        if ( !canBeShown() ) {
            GalveraLog.info( "Could not open Galvera" );
            return false;
        }
        // If the configured default path is null, showGalveraPage() returns false.
        return showGalveraPage( Config.getConfigValue( "kGalveraDefaultPathKey" ) );
    }

    @Override
    public final boolean showGalveraPage(String path) {
        // A null path returns false before any recording is stopped or any event is queued.
        if ( !canBeShown() || path == null ) {
            return false;
        }

        stopRecordingAndWait();
        AnalyticsEventQueue.newSessionId();

        //   Add analytics event
        AnalyticsEvent event = new AnalyticsEvent();
        event.put( "eventType", "showGalveraWithPathInternal" );
        event.put( "path", path );
        AnalyticsEventQueue.queueEvent( "event/sdk", event );

        // Unlike the other view openers in this class, this call passes no trailing 0 argument.
        ViewLauncher.openSocial( path, OpenType.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent intent, Bundle resultBundle) {
                // Same result-code handling as in showGalveraSharingModal().
                switch ( resultCode ) {
                    case 50001:
                        ViewLauncher.openSocial( resultBundle.getString( "path", Config.getConfigValue( "kGalveraDefaultPathKey" ) ), OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50002:
                        ViewLauncher.openSharingModal( OpenType.NEW_ACTIVITY, this, 0 );
                        break;

                    case 50003:
                        JSONObject messageObj = null;
                        try {
                            messageObj = new JSONObject( resultBundle.getString( "videoData", "{}" ) );
                        } catch ( Exception e ) {
                            GalveraLog.error( "Could not form JSONData" );
                        }
                        ViewLauncher.openVideoPlayer( messageObj, OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50004:
                        String videoId = resultBundle.getString( "sessionId", null );
                        ViewLauncher.openVideoEditor( videoId, OpenType.NEW_ACTIVITY, this );
                        break;

                    default:
                        GalveraLog.info( "Unhandled resultCode: " + resultCode );
                }
            }
        } );

        return true;
    }

    @Override
    public final boolean hideGalvera() {
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        // Result 50100 is sent only when the current activity is an GalveraBaseActivity. The check
        // is repeated on the UI thread because the activity may change before the runnable runs.
        if ( activity != null && activity instanceof GalveraBaseActivity ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if ( GalveraActivityCallbacks.getCurrentActivity() instanceof GalveraBaseActivity ) {
                        ((GalveraBaseActivity) GalveraActivityCallbacks.getCurrentActivity()).finishWithResult( 50100, null );
                    }
                }
            } );
            // true means the finish was scheduled on the UI thread. It has not yet happened when
            // this returns.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void playLastRecording() {
        final EditSession cs = SessionManager.getActiveSession();
        // Nothing happens without an active session. This check runs before any recording is
        // stopped.
        if ( !canBeShown() || cs == null ) {
            return;
        }

        // Unlike showGalveraPage, no new analytics session id is started here.
        stopRecordingAndWait();

        //   Add analytics event
        AnalyticsEvent event = new AnalyticsEvent();
        event.put( "eventType", "playLastRecording" );
        AnalyticsEventQueue.queueEvent( "event/sdk", event );

        // The shared resultCallback field is used, so follow-up views open after its 2 ms
        // main-looper delay.
        ViewLauncher.openVideoEditor( cs.sessionId, OpenType.NEW_ACTIVITY, resultCallback );
    }

    @Override
    public final void playVideo(int videoId) {
        // For example, videoId 42 gives the API base URL joined with "/videos/42". The resulting
        // URL goes to playVideo(String).
        String url = HttpHelper.joinUrl( Config.getConfigValue( "kGalveraAPIURLKey" ), "/videos/" + videoId );
        playVideo( url );
    }

    @Override
    public final void playVideo(JSONObject messageObj) {
        // The JSON object is passed unchanged to the player, and results are handled with the same
        // codes as the other views.
        ViewLauncher.openVideoPlayer( messageObj, OpenType.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent intent, Bundle resultBundle) {
                // Same result-code handling as in showGalveraSharingModal().
                switch ( resultCode ) {
                    case 50001:
                        ViewLauncher.openSocial( resultBundle.getString( "path", Config.getConfigValue( "kGalveraDefaultPathKey" ) ), OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50002:
                        ViewLauncher.openSharingModal( OpenType.NEW_ACTIVITY, this, 0 );
                        break;

                    case 50003:
                        JSONObject videoData = null;
                        try {
                            videoData = new JSONObject( resultBundle.getString( "videoData", "{}" ) );
                        } catch ( Exception e ) {
                            GalveraLog.error( "Could not form JSONData" );
                        }
                        ViewLauncher.openVideoPlayer( videoData, OpenType.NEW_ACTIVITY, this );
                        break;

                    case 50004:
                        String videoId = resultBundle.getString( "sessionId", null );
                        ViewLauncher.openVideoEditor( videoId, OpenType.NEW_ACTIVITY, this );
                        break;

                    default:
                        GalveraLog.info( "Unhandled resultCode: " + resultCode );
                }
            }
        } );
    }

    @Override
    public final void playVideo(String url) {
        // A GET with no request entity is sent. The response goes to a JsonResponseHandler that
        // holds this instance.
        HttpHelper.executeWithEntity( HttpMethod.GET, url, (HttpEntity) null, new JsonResponseHandler( this ) );
    }

    @Override
    public final String getAccessToken() {
        String sessionId = null;
        // Returns null when no account is logged in.
        if ( AccountManager.isLoggedIn() ) {
            sessionId = AccountManager.getCurrent().accessToken;
        }
        return sessionId;
    }

    @Override
    public final void mergeSessionDeveloperData(Map metadata) {
        // The map is converted to JSON and then merged like mergeSessionDeveloperData(JSONObject).
        mergeSessionDeveloperData( (JSONObject) Utils.toJson( metadata ) );
    }

    @Override
    public final void mergeSessionDeveloperData(JSONObject metadata) {
        EditSession cs = SessionManager.getActiveSession();
        if ( cs != null ) {
            // The existing metadata and the new metadata are passed to Utils.merge in that order.
            // With no active session the input is dropped.
            cs.developerMetadata = Utils.merge( new JSONObject[] { cs.developerMetadata, metadata } );
        }
    }

    @Override
    public final void mergeSessionDeveloperData(String metadata) {
        try {
            // Text that is not valid JSON is logged and nothing is merged.
            JSONObject metadataObject = new JSONObject( metadata );
            mergeSessionDeveloperData( metadataObject );
        } catch ( JSONException e ) {
            GalveraLog.error( "String to JSONObject conversion failed: " + e.getMessage() );
        }
    }

    @Override
    public final boolean isRecordingSupported() {
        // Each status query is answered by the native side, called by method name through
        // GalveraNativeBridge.
        return GalveraNativeBridge.callStaticBooleanMethod( false, "isRecordingSupported" );
    }

    @Override
    public final boolean isRecording() {
        return GalveraNativeBridge.callStaticBooleanMethod( false, "isRecording" );
    }

    @Override
    public final boolean isPaused() {
        return GalveraNativeBridge.callStaticBooleanMethod( false, "isPaused" );
    }

    @Override
    public final boolean snapshotRenderbuffer() {
        return GalveraNativeBridge.callStaticBooleanMethod( false, "snapshotRenderbuffer" );
    }

    @Override
    public final void startRecording() {
        // Start and stop pass true as the first flag, while pause, resume and takeThumbnail pass
        // false.
        GalveraNativeBridge.callStaticVoidMethod( true, true, "startRecording" );
    }

    @Override
    public final void stopRecording() {
        GalveraNativeBridge.callStaticVoidMethod( true, false, "stopRecording" );
    }

    @Override
    public final void pauseRecording() {
        GalveraNativeBridge.callStaticVoidMethod( false, false, "pauseRecording" );
    }

    @Override
    public final void resumeRecording() {
        GalveraNativeBridge.callStaticVoidMethod( false, false, "resumeRecording" );
    }

    @Override
    public final void setTargetFPS(int fps) {
        GalveraNativeBridge.setInt( "targetFPS", fps );
    }

    @Override
    public final void setMotionFactor(int motionFactor) {
        GalveraNativeBridge.setInt( "motionFactor", motionFactor );
    }

    @Override
    public final void setMaxRecordingMinutesLength(int maxLengthMinutes) {
        // Minutes are stored in the same native key as setMaxRecordingSecondsLength, so whichever
        // setter runs last wins. For example, 3 minutes are stored as 180.
        GalveraNativeBridge.setInt( "maxRecordingSecondsLength", maxLengthMinutes * 60 );
    }

    @Override
    public final void setMaxRecordingSecondsLength(int maxLengthSeconds) {
        GalveraNativeBridge.setInt( "maxRecordingSecondsLength", maxLengthSeconds );
    }

    @Override
    public final void setLowMemoryDevice(int testLowMemoryDeviceFlag) {
        GalveraNativeBridge.setInt( "lowMemoryDevice", testLowMemoryDeviceFlag );
    }

    @Override
    public final void setDisableSingleCoreDevices(int disableSingleCoreDevicesFlag) {
        GalveraNativeBridge.setInt( "disableSingleCoreDevices", disableSingleCoreDevicesFlag );
    }

    @Override
    public final boolean isSingleCoreDevice() {
        return GalveraNativeBridge.callStaticBooleanMethod( false, "isSingleCoreDevice" );
    }

    @Override
    public final void takeThumbnail() {
        GalveraNativeBridge.callStaticVoidMethod( false, false, "takeThumbnail" );
    }

    @Override
    public final void setThumbnailTargetTextureId(int textureId) {
        GalveraNativeBridge.setInt( "thumbnailTargetTextureId", textureId );
    }

    @Override
    public final void setThumbnailTargetTextureWidth(int width) {
        GalveraNativeBridge.setInt( "thumbnailTargetTextureWidth", width );
    }

    @Override
    public final void setThumbnailTargetTextureHeight(int height) {
        GalveraNativeBridge.setInt( "thumbnailTargetTextureHeight", height );
    }

    @Override
    public final void autoRecordForSeconds(int minimumDurationSeconds, int afterXSeconds) {
        // A negative duration becomes 1 second and a negative delay becomes 0, so recording always
        // stops at least 1 second after it starts.
        final int duration = minimumDurationSeconds < 0 ? 1 : minimumDurationSeconds;
        int delay = afterXSeconds < 0 ? 0 : afterXSeconds;

        Timer timer = new Timer();
        TimerTask task1 = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's background thread, not on the caller's thread.
                Galvera.startRecording();
                Timer timer2 = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Galvera.stopRecording();
                    }
                };
                // The stop is timed from when the start runs, not from the original call. For
                // example, (5, 3) starts after 3000 ms and stops 5000 ms later, 8000 ms after the
                // call.
                timer2.schedule( task, 1000 * duration );
            }
        };
        timer.schedule( task1, 1000 * delay );
    }

    @Override
    public final void setTheme(HashMap options) {
        Theme.applyTheme( options );
    }

    @Override
    public final void setAudioResamplerQuality(int quality) {
        // The quality can only change while no recording is running. During a recording the call
        // is logged and ignored.
        if ( isRecording() ) {
            GalveraLog.info( "Cannot change audio resampler quality while recording" );
            return;
        }

        GalveraNativeBridge.setInt( "audioResamplerQuality", quality );
    }

    /**
     * Blocks the calling thread, polling every 15 ms, until the native side reports that recording
     * has stopped. An interrupt is ignored and the polling continues.
     */
    private static void stopRecordingAndWait() {
        if ( Galvera.isRecording() ) {
            Galvera.stopRecording();
            while ( Galvera.isRecording() ) {
                try {
                    Thread.sleep( 15 );
                } catch ( InterruptedException e ) {
                    //   No-op
                }
            }
        }
    }

    /**
     * Used by playLastRecording. Each result is handled 2 ms later on the main looper. Follow-up
     * views get this same field as their listener, so later results go through the same delayed
     * path.
     */
    private ActivityResultListener resultCallback = new ActivityResultListener() {
        @Override
        public void onActivityResult(final int resultCode, final Intent intent, final Bundle resultBundle) {
            new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
                @Override
                public void run() {
                    switch ( resultCode ) {
                        case 50001:
                            ViewLauncher.openSocial( resultBundle.getString( "path", Config.getConfigValue( "kGalveraDefaultPathKey" ) ), OpenType.NEW_ACTIVITY, resultCallback );
                            break;

                        case 50002:
                            ViewLauncher.openSharingModal( OpenType.NEW_ACTIVITY, resultCallback, 0 );
                            break;

                        case 50003:
                            JSONObject messageObj = null;
                            try {
                                messageObj = new JSONObject( resultBundle.getString( "videoData", "{}" ) );
                            } catch ( Exception e ) {
                                GalveraLog.error( "Could not form JSONData" );
                            }
                            ViewLauncher.openVideoPlayer( messageObj, OpenType.NEW_ACTIVITY, resultCallback );
                            break;

                        case 50004:
                            String videoId = resultBundle.getString( "sessionId", null );
                            ViewLauncher.openVideoEditor( videoId, OpenType.NEW_ACTIVITY, resultCallback );
                            break;

                        default:
                            GalveraLog.info( "Unhandled resultCode: " + resultCode );
                    }
                }
            }, 2 );
        }
    };
}
