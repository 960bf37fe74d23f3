/*
 * Bridges Java and a native library: typed wrappers forward named static calls to native methods
 * only when DeviceInfo reports NATIVE support, and otherwise return a zero, false or null default
 * and log the reason. A static KeyValueStore holds settings that both sides read and write, and
 * key-change events go to native code and to registered Java listeners. Native callbacks drive
 * recording: a readiness state gates nextFrame and markFrame, which hand out and queue encoder
 * input buffers for the current EditSession's TrackMuxer, while start and stop callbacks move the
 * session status. Face camera hooks manage the preview texture, its transform matrix and a
 * MediaRecorder, and a Choreographer callback feeds frame times to native code between createLink
 * and releaseLink.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.galvera.Galvera.settings.DeviceInfo;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.FaceCamState;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.encoding.MediaEncoder;
import com.galvera.Galvera.encoding.EglHelper;
import com.galvera.Galvera.encoding.TrackMuxer;
import com.galvera.Galvera.model.KeyValueStore;
import com.galvera.Galvera.model.session.EditSession;
import com.galvera.Galvera.model.session.SessionManager;
import com.galvera.Galvera.model.session.TrackType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({ "NewApi" })
public class GalveraNativeBridge
{
  // Last state passed to onGalveraReadyForRecording; only the value 1 counts as ready, and
  // nextFrame and markFrame do nothing until then.
  private static int recordingReadyState = 0;

  // Shared settings store. Every setter writes under a lock on this object, while the getters,
  // containsKey and removeKey read or change it without taking that lock.
  private static KeyValueStore keyValueStore;

  // Wall-clock milliseconds of the last "waiting device settings" warning; 0 means none has been
  // logged yet, which lets the first warning through at once.
  private static long lastSettingsWarningTime = 0L;

  // Guards frameChoreographer and frameCallback, which are touched both by attach/detach and by
  // the running frame callback.
  private static Lock frameLock;

  // Non-null only while the frame link is attached; the callback reposts itself only while this is
  // set, so clearing it stops the loop.
  private static Choreographer frameChoreographer = null;

  private static Choreographer.FrameCallback frameCallback = null;
  private static ArrayList<KeyChangeListener> keyChangeListeners;
  // Live face camera instance assigned elsewhere; every faceCam* method returns early while it is
  // null.
  public static FaceCam galveraLiveFaceCamImpl;

  // Builds the lock, store and listener list before any static method can run, so none of them
  // starts out null.
  static
  {
    frameLock = new ReentrantLock();
    keyValueStore = new KeyValueStore();
    lastSettingsWarningTime = 0L;
    keyChangeListeners = new ArrayList<KeyChangeListener>();
  }

  // Compares the current thread with the main Looper's thread; used to decide whether work must be
  // posted to the main thread.
  private static boolean isMainThread()
  {
    Thread localThread = Thread.currentThread();
    return localThread.equals(Looper.getMainLooper().getThread());
  }

  // Logs why a bridged call was skipped. While the settings query is PENDING, warnings are
  // throttled to one per 5 seconds across all names: with the last warning at t=10.0 s, a call at
  // t=13.2 s (elapsed 3.2) is silent and one at t=15.0 s logs and resets the timer. UNSUPPORTED
  // logs on every call, but only when logError is true; any other state logs nothing.
  private static void reportUnavailable(boolean logError, String name)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.PENDING)
    {
      double elapsed = (System.currentTimeMillis() - lastSettingsWarningTime) / 1000.0;
      if ((lastSettingsWarningTime == 0L) || (elapsed >= 5.0D))
      {
        String message = "Calling \""+name+"\" failed, waiting device settings query to complete";
        GalveraLog.warning(message);
        lastSettingsWarningTime = System.currentTimeMillis();
      }
    }
    else if ((DeviceInfo.supportState == DeviceInfo.SupportState.UNSUPPORTED) && (logError))
    {
      String message = "Skipping "+name+", not supported on this device";
      GalveraLog.warning(message);
    }
  }

  public native static boolean callStaticBooleanMethodNative(String name, Object... arguments);

  // Each typed wrapper follows the same pattern: call the native method when support is NATIVE,
  // else report and return a fixed default (false, 0, 0L, 0.0F or null). Callers cannot tell a
  // genuine default result from a skipped call.
  public static boolean callStaticBooleanMethod(final boolean logError, final String name, final Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE)
    {
      return callStaticBooleanMethodNative(name, arguments);
    }
 
    reportUnavailable(logError, name);
    return false;
  }
 
  public native static int callStaticIntMethodNative(String name, Object... arguments);

  public static int callStaticIntMethod(final boolean logError, final String name, final Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE)
    {
      return callStaticIntMethodNative(name, arguments);
    }
    reportUnavailable(logError, name);
    return 0;
  }
 
  public native static long callStaticLongMethodNative(String name, Object... arguments);

  public static long callStaticLongMethod(boolean logError, String name, Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE)
    {
      return callStaticLongMethodNative(name, arguments);
    }
    reportUnavailable(logError, name);
    return 0L;
  }
 
  public native static float callStaticFloatMethodNative(String name, Object... arguments);

  public static float callStaticFloatMethod(boolean logError, String name, Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE) {
      return callStaticFloatMethodNative(name, arguments);
    }
    reportUnavailable(logError, name);
    return 0.0F;
  } 
  public native static String callStaticStringMethodNative(String name, Object... arguments);

  public static String callStaticStringMethod(boolean logError, String name, Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE) {
      return callStaticStringMethodNative(name, arguments);
    }
    reportUnavailable(logError, name);
    return null;
  }
 
  public native static Object callStaticObjectMethodNative(String name, Object... arguments);

  public static Object callStaticObjectMethod(boolean logError, String name, Object... arguments)
  {
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE) {
      return callStaticObjectMethodNative(name, arguments);
    }
    reportUnavailable(logError, name);
    return null;
  }
 
  public native static void callStaticVoidMethodNative(String name, Object... arguments);

  // With async set and a caller off the main thread, the call is posted to the main Looper and
  // this method returns at once; the support state is then checked when the Runnable runs, not
  // when it is posted. On the main thread, or with async false, the call runs synchronously on the
  // calling thread.
  public static void callStaticVoidMethod(final boolean logError, final boolean async, final String name, final Object... arguments)
  {
    if ((async) && (!isMainThread())) {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public final void run()
        {
          if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE)
          {
            GalveraNativeBridge.callStaticVoidMethodNative(name, arguments);
            return;
          }
          reportUnavailable(logError, name);
        }

      });
      return;
    }
    if (DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE) {
      callStaticVoidMethodNative(name, arguments);
    } else {
      reportUnavailable(logError, name);
    }
  }
 
  public native static void storeKeyChangedEventNative(String name, Object value);

  // Native code is told about the change while support is NATIVE or PENDING, so updates made
  // before the settings query finishes still reach it. Java listeners are notified afterwards in
  // registration order, on the calling thread, whatever the support state.
  public static void storeKeyChangedEvent(String key, Object value)
  {
    if ((DeviceInfo.supportState == DeviceInfo.SupportState.NATIVE) || (DeviceInfo.supportState == DeviceInfo.SupportState.PENDING)) {
      storeKeyChangedEventNative(key, value);
    }

    if (keyChangeListeners != null) {
      for (KeyChangeListener keyChangeListener : keyChangeListeners) {
        KeyChangeListener onChangeListener = keyChangeListener;
        if (onChangeListener != null) {
          onChangeListener.onKeyChanged(key, value);
        }
      }
    }
  }
 
  // Recreates the list if it was cleared, and skips a listener already present by equals, so
  // adding one twice does not double its notifications.
  public static void addKeyChangeListener(KeyChangeListener keyChangeListener)
  {
    if (keyChangeListeners == null)
    {
      keyChangeListeners = new ArrayList<KeyChangeListener>();
    }
    if (!keyChangeListeners.contains(keyChangeListener))
      keyChangeListeners.add(keyChangeListener);
  }
 
  // Stores the state before dispatching it, so a listener reacting to the dispatch already sees
  // isReadyForRecording reflect the new value.
  public static void onGalveraReadyForRecording(final int state)
  {
    recordingReadyState = state;
    GalveraActivityTracker.dispatchOrQueue(state);
  }
 
  // Ignores the call when there is no current session. A TrackMuxer is registered for the
  // session's revision only if none exists yet; the new muxer is bound to this session, gets the
  // session as listener, and reads its limits from the store, where a 0 block time turns off the
  // automatic end-of-stream in markFrame.
  public static void onGalveraRecordingStarted()
  {
    EditSession edit = SessionManager.getCurrent();
    if (edit == null)
    {
      return;
    }
    if ((TrackMuxer.get(edit.revision) == null) && (TrackMuxer.register(edit.revision)))
    {
      edit.encoder = TrackMuxer.get(edit.revision);

      if (edit.encoder != null)
      {
        TrackMuxer encoder = edit.encoder;
        // Clearing and then reassigning leaves encoder.session pointing at this EditSession in
        // every case.
        if (encoder.session != null)
        {
          encoder.session = null;
        }
        if ((edit != null) && (encoder.session == null))
        {
          encoder.session = edit;
        }
        edit.encoder.setListener(edit);
        encoder.startTimeUs = getLong("continuous-max-record-block-time", 0L);
        encoder.segmentIndex = getInt("continuous-max-items-per-session", 0);
      }
    }

    // Only OPEN or STOPPED sessions may begin recording; any other status is logged and left
    // unchanged. On success the muxer records the screen, builds its tracks, starts its worker if
    // needed, and is marked running and not changing, which is what nextFrame and markFrame check.
    if ((edit.status != EditSession.SessionStatus.OPEN) && (edit.status != EditSession.SessionStatus.STOPPED))
    {
      String message = "Can't start recording while session status is " + edit.status.name().toLowerCase();
      GalveraLog.info(message);
    }
    else if (edit.encoder != null)
    {
      TrackMuxer encoder = edit.encoder;
      encoder.sink = TrackType.SCREEN;
      encoder.createTracks();
      // start the muxer worker thread only once
      if (encoder.worker == null)
      {
        // The worker state is set to RUNNING before the thread starts, so the worker's loop sees
        // it from its first step.
        encoder.worker = encoder.new Worker(encoder);
        if (encoder.workerThread == null)
        {
          encoder.workerThread = new Thread(encoder.worker);
        }
        encoder.worker.state = TrackMuxer.WorkerState.RUNNING;
        encoder.workerThread.start();
      }
      encoder.changing = false;
      encoder.running = true;

      edit.status = EditSession.SessionStatus.RECORDING;
    } else {
      GalveraLog.error("Encoder is NULL");
    }
  }
 
  // Only a session in RECORDING status is told to stop; calls in any other state, or with no
  // current session, are ignored.
  public static void onGalveraRecordingStopped()
  {
    EditSession edit = SessionManager.getCurrent();
    if (edit == null) {
      return;
    }
    if (edit.status == EditSession.SessionStatus.RECORDING)
    {
      edit.stopRecording();
    }
  }

  // These notifications have empty bodies, so calls to them have no effect.
  public static void onGalveraFaceCamSessionStarted()
  {
  }
  public static void onGalveraFaceCamRecordingPermission(int granted)
  {
  }
  public static void onGalveraFaceCamSessionStopped()
  {
  }
  public static void onGalveraUploadDidStart(int uploadIndex)
  {
  }
  public static void onGalveraUploadDidProgress(int uploadIndex, double progress)
  {
  }
  public static void onGalveraUploadDidComplete(int uploadIndex)
  {
  }

  // Listener notification always happens on the main thread: synchronously when already there,
  // otherwise posted to the main Looper with the two ids captured.
  public static void onGalveraThumbnailReadyAtTextureId(final int textureId, final int textureIndex)
  {
    if (isMainThread()) {
      GalveraActivityTracker.notifyListener(GalveraActivityTracker.ActivityEvent.THUMBNAIL_READY, textureId, textureIndex);
    }
    else
      new Handler(Looper.getMainLooper()).post(new Runnable(){
        public final void run(){
          GalveraActivityTracker.notifyListener(GalveraActivityTracker.ActivityEvent.THUMBNAIL_READY, textureId, textureIndex);
        }
      });   
  }
 
  public static void openSession()
  {
    SessionManager.createSession();
  }

  // Closes the session SessionManager reports as active, if any; with none this does nothing.
  public static void closeSession()
  {
    EditSession edit = SessionManager.getActiveSession();
    if (edit != null) {
      edit.close();
    }
  }

  // Removal is silent: a missing key is skipped, and any exception thrown by the map is swallowed.
  public static void removeKey(String key)
  {
    try
    {
      if (keyValueStore.map.containsKey(key)) {
        keyValueStore.map.remove(key);
      }
    }
    catch (Exception localException)
    {
    }
  }

  public static boolean containsKey(String key)
  {
    return keyValueStore.map.containsKey(key);
  }

  // Returns the store's own map field, so changes a caller makes to it change the shared settings
  // directly.
  public static Map<String, Object> getMap()
  {
    return keyValueStore.map;
  }

  // Getters delegate to KeyValueStore with the second argument as the fallback the store may
  // return.
  public static boolean getBoolean(String key, boolean value)
  {
    return keyValueStore.getBoolean(key, value);
  }

  public static boolean[] getBooleanArray(String key, boolean[] values)
  {
    return keyValueStore.getBooleanArray(key, values);
  }

  public static int getInt(String key, int value)
  {
    return keyValueStore.getInt(key, value);
  }

  public static int[] getIntArray(String key, int[] values)
  {
    return keyValueStore.getIntArray(key, values);
  }

  public static long getLong(String key, long value)
  {
    return keyValueStore.getLong(key, value);
  }

  public static long[] getLongArray(String key, long[] values)
  {
    return keyValueStore.getLongArray(key, values);
  }

  public static float getFloat(String key, float value)
  {
    return keyValueStore.getFloat(key, value);
  }

  public static float[] getFloatArray(String key, float[] values)
  {
    return keyValueStore.getFloatArray(key, values);
  }

  public static String getString(String key, String value)
  {
    return keyValueStore.getString(key, value);
  }

  public static String[] getStringArray(String key, String[] values)
  {
    return keyValueStore.getStringArray(key, values);
  }

  public static Object getObject(String key, Object value)
  {
    return keyValueStore.getObject(key, value);
  }

  public static Object[] getObjectArray(String key, Object[] values)
  {
    return keyValueStore.getObjectArray(key, values);
  }

  public static ByteBuffer getByteBuffer(String key, ByteBuffer buffer)
  {
    return keyValueStore.getByteBuffer(key, buffer);
  }

  // Primitive setters box and always store. Array, object and buffer setters ignore null, so a
  // null value leaves any old entry in place; use removeKey to clear one. setString stores its
  // value without a null check.
  public static void setBoolean(String key, boolean value)
  {
    synchronized (keyValueStore) {
      keyValueStore.put(key, new Boolean(value));
    }
  }

  public static void setBooleanArray(String key, boolean[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setInt(String key, int value)
  {
    synchronized (keyValueStore) {
      keyValueStore.put(key, new Integer(value));
    }
  }

  public static void setIntArray(String key, int[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setLong(String key, long value)
  {
    synchronized (keyValueStore) {
      keyValueStore.put(key, new Long(value));
    }
  }

  public static void setLongArray(String key, long[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setFloat(String key, float value)
  {
    synchronized (keyValueStore) {
      keyValueStore.put(key, new Float(value));
    }
  }

  public static void setFloatArray(String key, float[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setString(String key, String value)
  {
    synchronized (keyValueStore) {
      keyValueStore.put(key, value);
    }
  }

  public static void setStringArray(String key, String[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setObject(String key, Object value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setObjectArray(String key, Object[] value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  public static void setByteBuffer(String key, ByteBuffer value)
  {
    if (value != null) {
      synchronized (keyValueStore) {
        keyValueStore.put(key, value);
      }
    }
  }

  // Returns a free encoder input buffer for the track, or null when recording is not ready, there
  // is no current session or running muxer, the muxer is changing, or the track is missing or
  // closed. Callers fill the buffer and then call markFrame with the same track index.
  public static ByteBuffer nextFrame(int trackIndex)
  {
    ByteBuffer buffer = null;
    if (isReadyForRecording()) {
      EditSession current = SessionManager.getCurrent();
      TrackMuxer encoder = (current != null) ? current.encoder : null;
      if ((encoder != null) && (encoder.running)){
        MediaEncoder track = (MediaEncoder) encoder.tracks.get(trackIndex);
        if ((!encoder.changing) && (track != null) && (!track.closed)) {
          buffer = track.getInputBuffer();
        }
      }
    }
    return buffer;
  }

  // Queues the track's pending input buffer with a timestamp made relative to the track's first
  // frame. Once a track has signaled end of stream, later calls return early.
  public static void markFrame(int trackIndex, long timeStamp, int byteCount)
  {
    if (isReadyForRecording())
    {
      EditSession current = SessionManager.getCurrent();
      TrackMuxer encoder = (current != null) ? current.encoder : null;
      if ((encoder != null) && (encoder.running)){
        MediaEncoder track = (MediaEncoder) encoder.tracks.get(trackIndex);
        if ((track != null) && (track.endOfStream))
        {
          String message = "Mark frame " + trackIndex + " EOS was signaled";
          return;
        }
        if (track != null)
        {
          synchronized (encoder.trackLock)
          {
            // Only queues when the track holds a non-negative input buffer index; resetting it to
            // -1 afterward means a second markFrame without a new buffer does nothing.
            if (track.getInputBufferIndex() >= 0)
            {
              int flags = 0;
              // end the track once it exceeds the maximum record block time
              if ((encoder.startTimeUs > 0L) && (track.lastTimestamp - track.firstTimestamp > encoder.startTimeUs) && (!track.endOfStream))
              {
                String message = "Track '" + track.trackName + "' signaling EOS";
                setBoolean("muxer-changing", true);
                flags = 4;
              }
              // While lastTimestamp is -1, both branches leave deltaTimestamp equal to timeStamp,
              // so that frame's presentation time is 0. Example: first frame at 5,000,000 gives
              // delta 5,000,000 and time 0; a later frame at 5,033,333 then gets 33,333.
              if (track.lastTimestamp == -1L)
              {
                String message = "Track '" + track.trackName + "' setDeltaTimestamp";
                if (track.deltaTimestamp == 0L)
                {
                  track.deltaTimestamp += timeStamp;
                }
                else
                {
                  long delta = timeStamp - track.deltaTimestamp;
                  track.deltaTimestamp += delta;
                }
              }
              long presentationTime = timeStamp - track.deltaTimestamp;
              track.queueInputBuffer(track.getInputBufferIndex(), byteCount, presentationTime, flags);
              track.inputBufferIndex = -1;
              // Flag value 4 is the one passed as the end-of-stream flag, so the track is marked
              // ended only after that buffer is queued.
              if (flags == 4)
              {
                track.endOfStream = true;
              }
            }
          }
        }
      }
    }
  }

  // Latches the newest camera frame into the preview texture. SurfaceTexture requires the GL
  // context that owns the texture to be current on this thread; a failure is caught and dropped.
  public static void faceCamUpdateTexture()
  {
    if ((galveraLiveFaceCamImpl == null) || (galveraLiveFaceCamImpl.surfaceTexture == null) || (!galveraLiveFaceCamImpl.previewActive)) {
      return;
    }
    try
    {
      galveraLiveFaceCamImpl.surfaceTexture.updateTexImage();
    }
    catch (Exception localException)
    {
      String str = "Galvera Live FaceCam failed to update camera texture: " + localException.getLocalizedMessage();
    }
  }

  // Restarts the preview after graphics come back, but only if a live session was remembered at
  // teardown and the face camera belongs to the current activity; the flag is then cleared so a
  // second call does nothing.
  public static void faceCamGraphicsInitialized()
  {
    if (galveraLiveFaceCamImpl == null) {
      return;
    }
    FaceCam faceCamImpl = galveraLiveFaceCamImpl;

    if ((FaceCam.liveSessionActive) && (faceCamImpl.activity == GalveraActivityTracker.getCurrentActivity()))
    {
      faceCamImpl.startFaceCam(false);
      FaceCam.liveSessionActive = false;
    }
  }

  // When no live session is remembered yet, the assignment copies previewActive into the flag, and
  // the preview is stopped only if it was active; faceCamGraphicsInitialized later uses that flag
  // to restart it.
  public static void faceCamGraphicsUninitialized()
  {
    if (galveraLiveFaceCamImpl == null) {
      return;
    }
    FaceCam faceCamImpl = galveraLiveFaceCamImpl;
    if ((!FaceCam.liveSessionActive) && (FaceCam.liveSessionActive = faceCamImpl.previewActive))
    {
      faceCamImpl.stopFaceCam(false, false);
    }
  }

  // Republishes the preview's texture transform and size to the store for the renderer; skipped
  // while the preview is inactive.
  public static void faceCamUpdateCameraPreviewMatrixAndDimensions()
  {
    if ((galveraLiveFaceCamImpl == null) || (!galveraLiveFaceCamImpl.previewActive))
    {
      return;
    }

    if (galveraLiveFaceCamImpl.surfaceTexture != null)
    {
      galveraLiveFaceCamImpl.surfaceTexture.getTransformMatrix(galveraLiveFaceCamImpl.transformMatrix);
      if (galveraLiveFaceCamImpl.activity != null)
      {
        // Orientation 2 is treated as landscape here, as the isLandscape check below also does. In
        // landscape the x axis is mirrored: m[0] is negated and the column-major translation m[12]
        // toggles, 1 becoming 0 and anything else becoming 1, so with m[0]=1 and m[12]=0 a
        // coordinate u maps to 1-u. Portrait does the same on y with m[1] and m[13].
        if (galveraLiveFaceCamImpl.activity.getResources().getConfiguration().orientation == 2)
        {
          galveraLiveFaceCamImpl.transformMatrix[0] *= -1.0F;
          galveraLiveFaceCamImpl.transformMatrix[12] = (galveraLiveFaceCamImpl.transformMatrix[12] == 1.0F ? 0.0F : 1.0F);
        }
        else
        {
          galveraLiveFaceCamImpl.transformMatrix[1] *= -1.0F;
          galveraLiveFaceCamImpl.transformMatrix[13] = (galveraLiveFaceCamImpl.transformMatrix[13] == 1.0F ? 0.0F : 1.0F);
        }

      }

      setFloatArray("faceCamCameraPreviewTransformMatrix", galveraLiveFaceCamImpl.transformMatrix);
    }

    try
    {
      if (galveraLiveFaceCamImpl.camera != null) {
        galveraLiveFaceCamImpl.pickedSize = galveraLiveFaceCamImpl.camera.getParameters().getPreviewSize();
        if (galveraLiveFaceCamImpl.activity != null)
        {
          boolean isLandscape = false;
          
          if (galveraLiveFaceCamImpl.activity.getResources().getConfiguration().orientation == 2)
  	      {
            isLandscape = true;
          }
          
          // Preview parameters are read from the camera each call, and any exception from them is
          // logged instead of thrown.
          setFloat("faceCamCameraPreviewAspectRatio", FaceCam.aspectRatio(galveraLiveFaceCamImpl.pickedSize.width, galveraLiveFaceCamImpl.pickedSize.height, true));

          setBoolean("faceCamCameraPreviewIsPortrait", !isLandscape);
        }        

      }
    }
    catch (Exception localException)
    {
      String str = "Failed to update Live FaceCam preview matrix and dimensions: " + localException.getLocalizedMessage();
      GalveraLog.error(str);
    }
  }

  // Starts the MediaRecorder only when a target mode is set, the preview is active, nothing is
  // recording yet and a session exists. A new session receives the current preview origin once,
  // when the face camera first records into it.
  public static void faceCamStartRecording()
  {
    if ((galveraLiveFaceCamImpl == null) || (galveraLiveFaceCamImpl.targetMode == FaceCamState.NONE)) {
      return;
    }
    FaceCam faceCamImpl = galveraLiveFaceCamImpl;

    if ((!galveraLiveFaceCamImpl.previewActive) || (faceCamImpl.recording)) {
      return;
    }
    EditSession session = SessionManager.getActiveSession();
    if (session == null)
    {
      GalveraLog.error("No session");
      return;
    }

    if (session != faceCamImpl.sessionInfo)
    {
      faceCamImpl.sessionInfo = session;

      FaceCam.saveOriginToSession(FaceCam.getPreviewOrigin(), session);
    }

    try
    {
      // A suppressed or disabled face camera still records audio, but the camera is neither
      // unlocked nor attached.
      boolean isAudioOnly = faceCamImpl.suppressed || (faceCamImpl.targetMode == FaceCamState.DISABLED);

      if (!isAudioOnly) {
        // The camera must be unlocked before MediaRecorder.setCamera can take it over.
        faceCamImpl.camera.unlock();
      }
      faceCamImpl.recorder = new MediaRecorder();

      // MediaRecorder requires this order: sources, then output format, then encoders and sizes,
      // then output file, prepare and start; reordering these calls makes it throw.
      if (isAudioOnly)
      {
        faceCamImpl.recorder.setAudioSource(5);
      }
      else
      {
        faceCamImpl.recorder.setCamera(faceCamImpl.camera);
        faceCamImpl.recorder.setAudioSource(5);
        faceCamImpl.recorder.setVideoSource(1);
      }

      faceCamImpl.recorder.setOutputFormat(2);
      faceCamImpl.recorder.setAudioEncoder(4);
      faceCamImpl.recorder.setAudioSamplingRate(44100);

      if (!isAudioOnly)
      {
        faceCamImpl.recorder.setVideoEncoder(2);
        faceCamImpl.recorder.setOrientationHint(faceCamImpl.orientation);
        faceCamImpl.recorder.setVideoSize(faceCamImpl.previewSize.width, faceCamImpl.previewSize.height);
      }

      // A negative maximum duration disables MediaRecorder's time limit.
      faceCamImpl.recorder.setMaxDuration(-1);

      // The output file comes from the session, as a MICROPHONE item for audio-only and a CAMERA
      // item otherwise.
      if (isAudioOnly) {
        faceCamImpl.outputPath = session.createItemPath(TrackType.MICROPHONE);
      }
      else
      {
        faceCamImpl.outputPath = session.createItemPath(TrackType.CAMERA);
      }
      faceCamImpl.recorder.setOutputFile(faceCamImpl.outputPath);
      faceCamImpl.recorder.prepare();
      // A failing start is caught separately; in both catch blocks the recorder is released and
      // nulled and recording stays false, so a later call can try again.
      try
      {
        faceCamImpl.recorder.start();
        faceCamImpl.recording = true;
      }
      catch (Exception localException)
      {
        if (faceCamImpl.recorder != null)
        {
          faceCamImpl.recorder.release();
          faceCamImpl.recorder = null;
        }
        String str = "Failed to start Live FaceCam recorder. " + localException.getLocalizedMessage();
        GalveraLog.error(str);
      }
    }
    catch (Exception localException)
    {
      if (faceCamImpl.recorder != null)
      {
        faceCamImpl.recorder.release();
        faceCamImpl.recorder = null;
      }
      String str = "Unable to initialize Live FaceCam recorder. " + localException.getLocalizedMessage();
      GalveraLog.error(str);
    }
  }

  // Stops the face camera recording through the instance; does nothing when no instance is set.
  public static void faceCamStopRecording()
  {
    if (galveraLiveFaceCamImpl != null)
    {
      galveraLiveFaceCamImpl.stopRecording(false);
    }
  }

  // TrackType.valueOf throws IllegalArgumentException for a name that is not an enum constant.
  public static String addItemToCurrentSession(String itemTypeName)
  {
    return SessionManager.createItemPath(TrackType.valueOf(itemTypeName));
  }

  // Runs on API level 18 or newer only: builds a throwaway MediaEncoder, configures its codec,
  // probes the input surface and releases it. It returns nothing, so its effect lies only in what
  // those MediaEncoder calls do; exceptions are swallowed.
  public static void configureSurface()
  {
    if (Build.VERSION.SDK_INT >= 18)
    {
      try
      {
        MediaEncoder encoder = new MediaEncoder(null);
        boolean success = encoder.initialize(0);
        if (success)
        {
          encoder.stopped = false;
          encoder.configureCodec();
          encoder.probeInputSurface();
          encoder.release();
        }
      }
      catch (Exception localException)
      {
        localException.toString();
      }
    }
  }

  // Creates an EGL surface for each non-null track of the current session's muxer; does nothing
  // below API level 18 or without a muxer.
  public static void createSurface() {
    if (Build.VERSION.SDK_INT < 18)
      return;
    TrackMuxer encoder = SessionManager.getCurrent().encoder;
    if (encoder == null)
    {
      return;
    }
    if (encoder.tracks != null)
    {
      for (int i = 0; i < encoder.tracks.size(); i++)
      {
        MediaEncoder codec = (MediaEncoder)encoder.tracks.get(i);
        if (codec != null)
        {
          codec.createEglSurface();
        }
      }
    }
  }

  // Releases the EglHelper registered for the EGL context current on the calling thread, if one
  // exists.
  public static void releaseSurface() {
    if (Build.VERSION.SDK_INT < 18)
      return;
    EGLContext context = EGL14.eglGetCurrentContext();
    if (EglHelper.get(context) != null)
    {
      EglHelper.release(context);
    }
  }

  public native static void markFrameNative(long time);

  // Choreographer.getInstance is per thread, so createLink calls this on the main thread. A call
  // while already attached does nothing. Each frame passes its time in nanoseconds to native code,
  // then reposts the callback only while the choreographer is still set.
  private static void attachFrameCallback()
  {
    frameLock.lock();
    if (frameChoreographer == null)
    {
      frameChoreographer = Choreographer.getInstance();
      if (frameChoreographer != null)
      {
        frameCallback = new Choreographer.FrameCallback()
        {
          public final void doFrame(long frameTimeNanos)
          {
            markFrameNative(frameTimeNanos);
            frameLock.lock();
            if (frameChoreographer != null)
            {
              frameChoreographer.postFrameCallback(frameCallback);
            }
            frameLock.unlock();
          }

        };
        frameChoreographer.postFrameCallback(frameCallback);
      }
    }
    frameLock.unlock(); 
   }

  // Removes any pending callback and clears the choreographer; a callback already running then
  // sees null under the lock and does not repost.
  private static void detachFrameCallback() {
    frameLock.lock();
    if (frameChoreographer != null)
    {
      frameChoreographer.removeFrameCallback(frameCallback);
    }
    frameChoreographer = null;
    frameLock.unlock();
  }

  // Below API level 16 this does nothing; otherwise attaching always runs on the main thread,
  // posted there when called from another thread.
  public static void createLink() {
    if (Build.VERSION.SDK_INT < 16) {
      return;
    }
    if (!isMainThread())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public final void run() {
          attachFrameCallback();
        }
      });
    }
    else
      attachFrameCallback();
  }

  // Mirrors createLink: detaching always runs on the main thread, so it is ordered after any
  // attach posted earlier from a worker thread.
  public static void releaseLink()
  {
    if (Build.VERSION.SDK_INT < 16) {
      return;
    }
    if (!isMainThread())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public final void run() {
          detachFrameCallback();
        }

      });
    }
    else
      detachFrameCallback();
  }

  public static boolean isReadyForRecording()
  {
    return recordingReadyState == 1;
  }

  // Called synchronously by storeKeyChangedEvent on the thread that changed the key, after native
  // code has been told.
  public static abstract interface KeyChangeListener
  {
    public abstract void onKeyChanged(String key, Object value);
  }
}
