package com.galvera.Galvera.communication;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.util.SettingsStore;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.encoding.MediaEncoder;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.encoding.TrackMuxer;
import com.galvera.Galvera.device.GalveraLog;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Every member is static, so one recording mode, one store and one listener list serve the whole
 * process.
 */
public class GalveraNativeBridge {
    /**
     * Set by onGalveraReadyForRecording; nextFrame and markFrame touch the encoder only when
     * this is 1.
     */
    static int     recordingMode        = 0;
    /**
     * The single store behind every typed getter and setter; each setter locks on this object
     * while writing.
     */
    private static SettingsStore store                = new SettingsStore();
    /**
     * Time of the last "waiting" warning in milliseconds; 0 means none has been logged yet, which
     * lets the first one through.
     */
    private static long                     lastLogTime          = 0;

    // Key change listeners
    private static ArrayList keyChangeListeners  = new ArrayList();

    // The FaceCam that the native side drives, set by the facade's GalveraFaceCam
    public static FaceCam galveraLiveFaceCamImpl;

    private static boolean isMainThread() {
        // Compares the calling thread with the thread of the main Looper, so it is true only on
        // the Android UI thread.
        if ( Thread.currentThread().equals( Looper.getMainLooper().getThread() ) ) {
            return true;
        }

        return false;
    }

    /* Static method invocations */

    // Logs why a native call was not made; the "waiting" message is throttled to once per 5 seconds
    static void logBlockedCall(boolean showLog, String method)
    {
        // Only the LOADED state is throttled. Example: a warning at time T, a blocked call at T+3
        // s gives secs 3.0 and logs nothing, one at T+5.2 s gives 5.2 and logs and resets
        // lastLogTime; showLog is not checked on this path.
        if (DeviceInfo.sdkState == RuntimeState.LOADED) {
            double secs = ((double) (System.currentTimeMillis() - lastLogTime)) / 1000.0;
            if (lastLogTime == 0 || secs >= 5.0)
            {
                GalveraLog.warning("Calling \"" + method + "\" failed, waiting device settings query to complete");
                lastLogTime = System.currentTimeMillis();
            }
        } else if (DeviceInfo.sdkState == RuntimeState.DISABLED && showLog) {
            // A disabled device logs on every blocked call when showLog is true, with no throttle;
            // any state other than LOADED or DISABLED logs nothing.
            GalveraLog.warning("Skipping " + method + ", not supported on this device");
        }
    }

    public native static boolean callStaticBooleanMethodNative(String method, Object... args);
    /**
     * Every typed wrapper follows this pattern: native code is reached only in INITIALIZED, and in
     * any other state the call is logged through logBlockedCall and a default comes back.
     */
    public static boolean callStaticBooleanMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticBooleanMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        // A blocked call returns the same false that native code could return, so callers cannot
        // tell the two apart.
        return false;
    }

    public native static int callStaticIntMethodNative(String method, Object... args);
    public static int callStaticIntMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticIntMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        return 0;
    }

    public native static long callStaticLongMethodNative(String method, Object... args);
    public static long callStaticLongMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticLongMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        return 0;
    }

    public native static float callStaticFloatMethodNative(String method, Object... args);
    public static float callStaticFloatMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticFloatMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        return 0f;
    }

    public native static String callStaticStringMethodNative(String method, Object... args);
    public static String callStaticStringMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticStringMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        return null;
    }

    public native static Object callStaticObjectMethodNative(String method, Object... args);
    public static Object callStaticObjectMethod(boolean showLog, String method, Object... args) {
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
            return callStaticObjectMethodNative(method, args);
        }
        logBlockedCall(showLog, method);
        return null;
    }

    public native static void callStaticVoidMethodNative(String method, Object... args);
    public static void callStaticVoidMethod(boolean showLog, boolean runOnMainLoop, String method, Object... args)
    {
        // Only a request for the main loop made off the main thread takes this path; on the main
        // thread the call runs at once below.
        if (runOnMainLoop && !isMainThread())
        {
            Handler h = new Handler(Looper.getMainLooper());
            // Posting returns straight away, before the call runs; no sdkState check is made here,
            // and showLog is handed on to the runnable.
            h.post(new NativeCallRunnable(method, args, showLog));
        }
        else
        {
            if (DeviceInfo.sdkState == RuntimeState.INITIALIZED)
            {
                callStaticVoidMethodNative(method, args);
            }
            else
            {
                logBlockedCall(showLog, method);
            }
        }
    }

    public native static void storeKeyChangedEventNative(String key, Object value);
    public static void storeKeyChangedEvent(String key, Object value) {
        // This gate is wider than the call wrappers: LOADED also reaches native code here.
        if (DeviceInfo.sdkState == RuntimeState.INITIALIZED || DeviceInfo.sdkState == RuntimeState.LOADED) {
            storeKeyChangedEventNative(key, value);
        }
        // Notify listeners
        if (keyChangeListeners != null) {
            // Listeners run on the caller's thread, in the order they were added, whatever
            // sdkState is, even when native code was skipped.
            for(Object o : keyChangeListeners) {
                 KeyChangeListener listener = (KeyChangeListener) o;
                 if (listener != null) {
                     listener.onKeyChanged(key, value);
                 }
            }
        }
    }

    public static void addKeyChangeListener(KeyChangeListener listener) {
        if (keyChangeListeners == null)
            keyChangeListeners = new ArrayList();

        // A listener already in the list, by equals, is not added twice, so each is notified once
        // per change.
        if (!keyChangeListeners.contains(listener))
            keyChangeListeners.add(listener);
    }

    /* Callback methods from native to java */
    public static void onGalveraReadyForRecording(int recordingMode) {
        // The mode is stored before delivery, so code reached from deliverOrQueue that checks
        // isReadyForRecording sees the new value.
        GalveraNativeBridge.recordingMode = recordingMode;
        GalveraActivityCallbacks.deliverOrQueue(recordingMode);
    }

    // Only a recording mode of 1 gates nextFrame and markFrame open.
    public static boolean isReadyForRecording() {
        return recordingMode == 1;
    }

    public static void onGalveraRecordingStarted() {
        EditSession session = SessionManager.getCurrentSession();
        if (session != null) {
            // The session reads its muxer settings from the shared store as it starts.
            session.startRecording();
        }
    }

    public static void onGalveraRecordingStopped() {
        EditSession session = SessionManager.getCurrentSession();
        // A session in any other state is left alone, so a stop without a matching start does
        // nothing.
        if (session != null && session.status == EditSession.SessionState.RECORDING) session.stopRecording();
    }

    /**
     * These native callbacks, and the upload ones below, have empty bodies and ignore their
     * arguments.
     */
    public static void onGalveraFaceCamSessionStarted() {
    }

    public static void onGalveraFaceCamRecordingPermission(int permission) {
    }

    public static void onGalveraFaceCamSessionStopped() {
    }

    /* FaceCam calls from the native recorder, handed on to the FaceCam of the facade */
    public static void faceCamUpdateTexture() {
        // Each faceCam call is dropped while no FaceCam has been set.
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.updateCameraTexture();
    }

    // The recorder's graphics came up again: a session that the pause stopped restarts.
    public static void faceCamGraphicsInitialized() {
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.onActivityResume();
    }

    public static void faceCamGraphicsUninitialized() {
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.onActivityPause();
    }

    public static void faceCamUpdateCameraPreviewMatrixAndDimensions() {
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.updatePreviewMatrix();
    }

    // The game's recording started: a running FaceCam session records into its session.
    public static void faceCamStartRecording() {
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.startRecording();
    }

    public static void faceCamStopRecording() {
        if (galveraLiveFaceCamImpl != null) galveraLiveFaceCamImpl.stopRecording(false);
    }

    public static void onGalveraUploadDidStart(int index) {
    }

    public static void onGalveraUploadDidProgress(int index, double progress) {
    }

    public static void onGalveraUploadDidComplete(int index) {
    }

    public static void onGalveraThumbnailReadyAtFilePath(String path) {
        // Off the main thread the event is posted to the main looper and this method returns
        // before it runs; on the main thread it is dispatched at once.
        if ( !isMainThread() ) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ThumbnailPathTask(path));
        } else {
            GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_FILE_PATH, path);
        }
    }

    public static void onGalveraThumbnailReadyAtTextureId(int id, int portrait) {
        if ( !isMainThread() ) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ThumbnailTextureTask(id, portrait));
        } else {
            // The texture id and the portrait flag are passed on as plain ints.
            GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_TEXTUREID, id, portrait);
        }
    }

    public static void openSession() {
        // Creation is left to SessionManager; this method returns nothing to native code.
        SessionManager.createSession();
    }

    public static void closeSession() {
        EditSession session = SessionManager.getActiveSession();
        // Uses getActiveSession, while the recording callbacks use getCurrentSession.
        if (session != null) session.close();
    }

    public static void removeKey(String key) {
        try {
            // Any exception from the map is swallowed, so a failed removal goes unreported.
            if (store.values.containsKey(key)) {
                store.values.remove(key);
            }
        } catch (Exception e) {
        }
    }

    public static boolean containsKey(String key) {
        return store.values.containsKey(key);
    }

    public static Map getMap() {
        // Returns store.values itself, not a copy, so changes to the returned map change the store
        // directly.
        return store.values;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Each typed getter hands the caller's default to SettingsStore unchanged.
        return store.getBoolean(key, defaultValue);
    }

    public static boolean[] getBooleanArray(String key, boolean[] defaultValue) {
        return store.getBooleanArray(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public static int[] getIntArray(String key, int[] defaultValue) {
        return store.getIntArray(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public static long[] getLongArray(String key, long[] defaultValue) {
        return store.getLongArray(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        return store.getFloat(key, defaultValue);
    }

    public static float[] getFloatArray(String key, float[] defaultValue) {
        return store.getFloatArray(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public static String[] getStringArray(String key, String[] defaultValue) {
        return store.getStringArray(key, defaultValue);
    }

    public static Object getObject(String key, Object defaultValue) {
        return store.getObject(key, defaultValue);
    }

    public static Object[] getObjectArray(String key, Object[] defaultValue) {
        return store.getObjectArray(key, defaultValue);
    }

    public static ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) {
        return store.getByteBuffer(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        synchronized (store) {
            // Primitive values are boxed before storing, so getObject returns a Boolean, Integer,
            // Long or Float for them.
            store.put(key, new Boolean(value));
        }
    }

    public static void setBooleanArray(String key, boolean[] array) {
        // A null array is ignored, so the earlier value under the key stays; the other array,
        // object and ByteBuffer setters behave the same.
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setInt(String key, int value) {
        synchronized (store) {
            store.put(key, new Integer(value));
        }
    }

    public static void setIntArray(String key, int[] array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setLong(String key, long value) {
        synchronized (store) {
            store.put(key, new Long(value));
        }
    }

    public static void setLongArray(String key, long[] array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setFloat(String key, float value) {
        synchronized (store) {
            store.put(key, new Float(value));
        }
    }

    public static void setFloatArray(String key, float[] array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setString(String key, String string) {
        synchronized (store) {
            // Unlike the array and object setters, a null string is passed on to store.put.
            store.put(key, string);
        }
    }

    public static void setStringArray(String key, String[] array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setObject(String key, Object obj) {
        if (obj != null) {
            synchronized (store) {
                store.put(key, obj);
            }
        }
    }

    public static void setObjectArray(String key, Object[] array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    public static void setByteBuffer(String key, ByteBuffer array) {
        if (array != null) {
            synchronized (store) {
                store.put(key, array);
            }
        }
    }

    /* Encoding frame access */
    public static ByteBuffer nextFrame(int timeout) {
        // A buffer is returned only if the mode is 1, a current session exists, its encoder is
        // running and has tracks, and the track is present; any missing link gives null.
        if(recordingMode == 1) {
            EditSession currentSession = SessionManager.getCurrentSession();
            // The argument names the track: 0 video, 1 audio.
            TrackMuxer enc = currentSession != null ? currentSession.encoder : null;
            if (enc != null && enc.running && enc.tracks != null) {
                // Example: nextFrame(0) returns the video track's input buffer and nextFrame(1)
                // the audio track's.
                MediaEncoder track = enc.tracks.get(timeout);
                if (track != null) return track.getInputBuffer();
            }
        }
        return null;
    }

    public static void markFrame(int index, long presentationTimeUs, int timestamps) {
        if(recordingMode == 1) {
            EditSession currentSession = SessionManager.getCurrentSession();
            TrackMuxer enc = currentSession != null ? currentSession.encoder : null;
            if (enc != null && enc.running && enc.tracks != null) {
                // getInputIndex below 0 means the track holds no buffer, so nothing is queued;
                // queued buffers carry flags 0.
                MediaEncoder track = enc.tracks.get(index);
                // Only a buffer handed out by nextFrame is queued; the last argument is its size.
                if (track != null && track.getInputIndex() >= 0) track.queueInputBuffer(track.getInputIndex(), timestamps, presentationTimeUs, 0);
            }
        }
    }

    public static String addItemToCurrentSession(String itemType) {
        // TrackType.valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null.
        return SessionManager.getFilePath(TrackType.valueOf(itemType));
    }
}
