/*
 * Exposes static entry points shared between Java and native code. The typed call wrappers forward
 * a named call to native code only when the platform state is INITIALIZED; otherwise they return
 * false, zero or null and let reportUnavailableCall decide whether to log. A static KeyValueStore
 * holds values that either side reads or writes by key, and storeKeyChangedEvent passes key
 * changes to native code and then to registered KeyChangeListener objects. Recording callbacks,
 * nextFrame and markFrame link native recording to the current session's encoder, and
 * recordingReadyState gates the frame exchange. Thumbnail callbacks, and void calls that need the
 * main thread, are reposted through a Handler on the main looper.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.core.KeyValueStore;
import com.galvera.Galvera.core.session.PathStore;
import com.galvera.Galvera.core.session.RecordSource;
import com.galvera.Galvera.core.session.RecordingState;
import com.galvera.Galvera.core.session.SessionManager;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.platform.InitState;
import com.galvera.Galvera.platform.PlatformState;
import com.galvera.Galvera.encoding.EglContextUtil;
import com.galvera.Galvera.encoding.EncoderManager;
import com.galvera.Galvera.encoding.EncoderTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("NewApi")
public class GalveraNativeBridge
{
	/**
	 * Backing store for every get/set pair below. Setters lock on it, while getters, containsKey
	 * and removeKey use its map without that lock.
	 */
	private static KeyValueStore store = new KeyValueStore();
	/**
	 * Raw list of KeyChangeListener objects, notified in insertion order by storeKeyChangedEvent.
	 * addKeyChangeListener recreates it if it is null.
	 */
	private static ArrayList keyChangeListeners = new ArrayList();
	/**
	 * Wall-clock time of the last throttled warning from reportUnavailableCall; 0 means no warning
	 * has been printed yet.
	 */
	private static long lastWarningMillis = 0;

	/**
	 * Returns false whenever the platform is not INITIALIZED, so callers cannot tell that default
	 * from a real false returned by native code.
	 */
	public static boolean callStaticBooleanMethod(boolean calledFromApi, String method, Object... args)
	{
		boolean value = false;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticBooleanMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	/**
	 * Uses the same gate as the boolean wrapper and returns 0 when native code is not INITIALIZED.
	 * The long and float variants below follow the same pattern.
	 */
	public static int callStaticIntMethod(boolean calledFromApi, String method, Object... args)
	{
		int value = 0;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticIntMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	public static long callStaticLongMethod(boolean calledFromApi, String method, Object... args)
	{
		long value = 0;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticLongMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	public static float callStaticFloatMethod(boolean calledFromApi, String method, Object... args)
	{
		float value = 0;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticFloatMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	/**
	 * Returns null when the platform is not INITIALIZED, so callers must null-check the result.
	 */
	public static String callStaticStringMethod(boolean calledFromApi, String method, Object... args)
	{
		String value = null;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticStringMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	public static Object callStaticObjectMethod(boolean calledFromApi, String method, Object... args)
	{
		Object value = null;

		if(PlatformState.state == InitState.INITIALIZED)
		{
			value = callStaticObjectMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return value;
	}

	/**
	 * When callOnMainThread is set and the caller is off the main thread, nothing is checked here.
	 * The call is wrapped in a VoidMethodCall, posted to the main looper, and this method returns
	 * at once, so the native call runs later.
	 */
	public static void callStaticVoidMethod(boolean calledFromApi, boolean callOnMainThread, String method, Object... args)
	{
		if(callOnMainThread && !isMainThread())
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());

			mainHandler.post(new VoidMethodCall(method, args, calledFromApi));
			return;
		}

		if(PlatformState.state == InitState.INITIALIZED)
		{
			callStaticVoidMethodNative(method, args);
		}
		else
		{
			reportUnavailableCall(calledFromApi, method);
		}

		return;
	}

	/**
	 * Native code is notified in both the LOADED and INITIALIZED states, while the call wrappers
	 * need INITIALIZED. Java listeners are notified in every state.
	 */
	public static void storeKeyChangedEvent(String key, Object value)
	{
		if(PlatformState.state == InitState.INITIALIZED || PlatformState.state == InitState.LOADED)
		{
			storeKeyChangedEventNative(key, value);
		}

		if(keyChangeListeners != null)
		{
			Iterator iter = keyChangeListeners.iterator();

			while(iter.hasNext())
			{
				KeyChangeListener l = (KeyChangeListener)iter.next();

				// Null entries are skipped here, because addKeyChangeListener does not reject a
				// null listener.
				if(l != null)
				{
					l.onKeyChanged(key, value);
				}
			}
		}

		return;
	}

	/**
	 * A duplicate registration is ignored, since contains compares entries with equals.
	 */
	public static void addKeyChangeListener(KeyChangeListener l)
	{
		if(keyChangeListeners == null)
		{
			keyChangeListeners = new ArrayList();
		}

		if(!keyChangeListeners.contains(l))
		{
			keyChangeListeners.add(l);
		}
	}

	/**
	 * Last value passed to onGalveraReadyForRecording. nextFrame and markFrame act only while it
	 * equals 1.
	 */
	private static int recordingReadyState = 0;

	/**
	 * Saves the flag read by nextFrame and markFrame and passes the same value to ActivityTracker.
	 * Any value other than 1, such as 0, stops the frame exchange.
	 */
	public static void onGalveraReadyForRecording(int recordingReady)
	{
		recordingReadyState = recordingReady;

		ActivityTracker.setRecordingReady(recordingReady);
	}

	/**
	 * Does nothing when there is no current session. Otherwise prepareRecording is called before
	 * startRecording.
	 */
	public static void onGalveraRecordingStarted()
	{
		PathStore s = SessionManager.getCurrentSession();

		if(s != null)
		{
			s.prepareRecording();
			s.startRecording();
		}
	}

	/**
	 * stopRecording is called only while the session reports RECORDING. A repeated stop, or a stop
	 * that arrives before start, is ignored.
	 */
	public static void onGalveraRecordingStopped()
	{
		PathStore s = SessionManager.getCurrentSession();

		if(s != null)
		{
			if(s.getRecordingState() == RecordingState.RECORDING)
			{
				s.stopRecording();
			}
		}
	}

	/**
	 * The face-cam and upload notifications from native code are accepted and have no effect in
	 * this class.
	 */
	public static void onGalveraFaceCamSessionStarted()
	{
	}

	public static void onGalveraFaceCamRecordingPermission(int permission)
	{
	}

	public static void onGalveraFaceCamSessionStopped()
	{
	}

	public static void onGalveraUploadDidStart(int uploadId)
	{
	}

	public static void onGalveraUploadDidProgress(int uploadId, double progress)
	{
	}

	public static void onGalveraUploadDidComplete(int uploadId)
	{
	}

	/**
	 * On the main thread the event is dispatched at once. From any other thread the path is
	 * wrapped in a ThumbnailPathTask and posted to the main looper, so delivery is asynchronous.
	 */
	public static void onGalveraThumbnailReadyAtFilePath(String path)
	{
		if(!isMainThread())
		{
			new Handler(Looper.getMainLooper()).post(new ThumbnailPathTask(path));
		}
		else
		{
			ActivityTracker.dispatch(EventType.THUMBNAIL_READY_AT_FILE_PATH, path);
		}
	}

	/**
	 * Follows the same threading rule as the file-path variant, carrying the texture id and the
	 * thumbnail size.
	 */
	public static void onGalveraThumbnailReadyAtTextureId(int textureId, int thumbnailSize)
	{
		if(!isMainThread())
		{
			new Handler(Looper.getMainLooper()).post(new TextureThumbnailTask(textureId, thumbnailSize));
		}
		else
		{
			ActivityTracker.dispatch(EventType.THUMBNAIL_READY_AT_TEXTUREID, textureId, thumbnailSize);
		}
	}

	public static void openSession()
	{
		SessionManager.openSession();
	}

	/**
	 * Closes only the session returned by getOpenSession and does nothing if no session is open.
	 */
	public static void closeSession()
	{
		PathStore s = SessionManager.getOpenSession();

		if(s != null)
		{
			s.close();
		}
	}

	/**
	 * Any exception from the map is swallowed, so a failed removal is silent. Unlike the setters,
	 * this method does not lock on store.
	 */
	public static void removeKey(String key)
	{
		try
		{
			if(store.map.containsKey(key))
			{
				store.map.remove(key);
			}
		}
		catch(Exception e)
		{
		}
	}

	public static boolean containsKey(String key)
	{
		return store.map.containsKey(key);
	}

	/**
	 * Returns the store's own map object rather than a copy, so changes made through it skip the
	 * setters' lock.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getMap()
	{
		return store.map;
	}

	/**
	 * Each getter delegates to KeyValueStore with the caller's default and is not synchronized on
	 * store.
	 */
	public static boolean getBoolean(String key, boolean def)
	{
		return store.getBoolean(key, def);
	}

	public static boolean[] getBooleanArray(String key, boolean[] def)
	{
		return store.getBooleanArray(key, def);
	}

	public static int getInt(String key, int def)
	{
		return store.getInt(key, def);
	}

	public static int[] getIntArray(String key, int[] def)
	{
		return store.getIntArray(key, def);
	}

	public static long getLong(String key, long def)
	{
		return store.getLong(key, def);
	}

	public static long[] getLongArray(String key, long[] def)
	{
		return store.getLongArray(key, def);
	}

	public static float getFloat(String key, float def)
	{
		return store.getFloat(key, def);
	}

	public static float[] getFloatArray(String key, float[] def)
	{
		return store.getFloatArray(key, def);
	}

	public static String getString(String key, String def)
	{
		return store.getString(key, def);
	}

	public static String[] getStringArray(String key, String[] def)
	{
		return store.getStringArray(key, def);
	}

	public static Object getObject(String key, Object def)
	{
		return store.getObject(key, def);
	}

	public static Object[] getObjectArray(String key, Object[] def)
	{
		return store.getObjectArray(key, def);
	}

	public static ByteBuffer getByteBuffer(String key, ByteBuffer def)
	{
		return store.getByteBuffer(key, def);
	}

	/**
	 * The primitive setters box the value and always store it. The array, object and ByteBuffer
	 * setters below ignore null and leave any earlier value in place.
	 */
	public static void setBoolean(String key, boolean value)
	{
		synchronized(store)
		{
			store.put(key, new Boolean(value));
		}
	}

	public static void setBooleanArray(String key, boolean[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	public static void setInt(String key, int value)
	{
		synchronized(store)
		{
			store.put(key, new Integer(value));
		}
	}

	public static void setIntArray(String key, int[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	public static void setLong(String key, long value)
	{
		synchronized(store)
		{
			store.put(key, new Long(value));
		}
	}

	public static void setLongArray(String key, long[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	public static void setFloat(String key, float value)
	{
		synchronized(store)
		{
			store.put(key, new Float(value));
		}
	}

	public static void setFloatArray(String key, float[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	/**
	 * Unlike the other reference setters, this one has no null check and passes the value straight
	 * to store.put.
	 */
	public static void setString(String key, String value)
	{
		synchronized(store)
		{
			store.put(key, (Object)value);
		}
	}

	public static void setStringArray(String key, String[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	public static void setObject(String key, Object value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, value);
			}
		}
	}

	public static void setObjectArray(String key, Object[] value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	public static void setByteBuffer(String key, ByteBuffer value)
	{
		if(value != null)
		{
			synchronized(store)
			{
				store.put(key, (Object)value);
			}
		}
	}

	/**
	 * Returns null unless recordingReadyState is 1 and the current session has an encoder.
	 * Otherwise the buffer comes from EncoderManager.nextFrame with the caller's size limit.
	 */
	public static ByteBuffer nextFrame(int maxBufferSize)
	{
		ByteBuffer out = null;

		// Frames are only handed out once the native side reported it is ready for recording
		if(recordingReadyState == 1)
		{
			PathStore s = SessionManager.getCurrentSession();
			EncoderManager enc = s != null ? s.getEncoder() : null;

			if(enc != null)
			{
				out = enc.nextFrame(maxBufferSize);
			}
		}

		return out;
	}

	/**
	 * Passes readAmount, the nanosecond timestamp and the flags to the current session's encoder,
	 * under the same readiness and session checks as nextFrame. If any check fails, the call is
	 * dropped silently.
	 */
	public static void markFrame(int readAmount, long presentationTimeStampNs, int flags)
	{
		if(recordingReadyState == 1)
		{
			PathStore s = SessionManager.getCurrentSession();
			EncoderManager enc = s != null ? s.getEncoder() : null;

			if(enc != null)
			{
				enc.markFrame(readAmount, presentationTimeStampNs, flags);
			}
		}
	}

	public static String addItemToCurrentSession(String path)
	{
		return SessionManager.addItem(RecordSource.valueOf(path));
	}

	/**
	 * Builds an EncoderTrack with a null constructor argument. If setup(0) succeeds, it clears
	 * enabled, then starts, stops and releases the track. Any exception is caught and discarded.
	 */
	public static void configureSurface()
	{
		// Each of the three surface methods returns at once below API 18.
		if(android.os.Build.VERSION.SDK_INT < 18)
		{
			return;
		}

		try
		{
			EncoderTrack track = new EncoderTrack(null);

			if(track.setup(0) == true)
			{
				track.enabled = false;
				track.start();
				track.stop();
				track.release();
			}
		}
		catch(Exception e)
		{
			e.toString();
		}
	}

	public static void createSurface()
	{
		if(android.os.Build.VERSION.SDK_INT < 18)
		{
			return;
		}

		PathStore s = SessionManager.getCurrentSession();
		EncoderManager enc = s != null ? s.getEncoder() : null;

		if(enc != null)
		{
			// Resets the tracks of the current session's encoder; it does nothing when there is no
			// session or encoder.
			enc.resetTracks();
		}
	}

	public static void releaseSurface()
	{
		if(android.os.Build.VERSION.SDK_INT < 18)
		{
			return;
		}

		// eglGetCurrentContext reports the context of the calling thread only, so this must run on
		// the thread whose context should be released.
		EGLContext c = EGL14.eglGetCurrentContext();

		if(EglContextUtil.get(c) != null)
		{
			EglContextUtil.release(c);
		}
	}

	private static boolean isMainThread()
	{
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Only the LOADED and DISABLED states log. In LOADED, warnings are limited to one every 5
	 * seconds: with lastWarningMillis at 1000 and the time now 4000, elapsed is 3.0 and nothing
	 * prints, while at 6000 it is 5.0, so the warning prints and the timestamp resets. DISABLED
	 * warns on every call, but only when calledFromApi is true.
	 */
	static void reportUnavailableCall(boolean calledFromApi, String method)
	{
		if(PlatformState.state == InitState.LOADED)
		{
			// Avoid printing the message too often
			double elapsed = (System.currentTimeMillis() - lastWarningMillis) / 1000.0;

			if(lastWarningMillis == 0 || elapsed >= 5.0)
			{
				GalveraLog.warning("Calling \"" + method + "\" failed, waiting device settings query to complete");

				lastWarningMillis = System.currentTimeMillis();
			}
		}
		else if(PlatformState.state == InitState.DISABLED && calledFromApi)
		{
			GalveraLog.warning("Skipping " + method +", not supported on this device");
		}
	}

	/**
	 * Native implementations. The Java wrappers above call them only after checking PlatformState.
	 */
	public native static void storeKeyChangedEventNative(String key, Object value);

	public native static boolean callStaticBooleanMethodNative(String name, Object... parameters);

	public native static int callStaticIntMethodNative(String name, Object... parameters);

	public native static long callStaticLongMethodNative(String name, Object... parameters);

	public native static float callStaticFloatMethodNative(String name, Object... parameters);

	public native static String callStaticStringMethodNative(String name, Object... parameters);

	public native static Object callStaticObjectMethodNative(String name, Object... parameters);

	public native static void callStaticVoidMethodNative(String name, Object... parameters);
}
