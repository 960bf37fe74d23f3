package com.galvera.Galvera.communication;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.util.EventParams;
import com.galvera.Galvera.view.GalveraActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Application-wide lifecycle observer. All state is static, so the tracked activity and the
 * listener list are shared by every caller.
 */
public final class GalveraActivityTracker implements ActivityLifecycleCallbacks
{
	private static boolean initialized = false;
	/**
	 * Weak references let the tracked activity and the listeners be collected. Cleared entries are
	 * skipped, never removed from the list.
	 */
	private static WeakReference currentActivity = null;
	private static ArrayList listeners = null;
	private static String hostPackageName = null;
	private static GalveraActivityTracker instance = null;
	
	/**
	 * Only the first call registers callbacks. Later calls are ignored, even with a different
	 * Application.
	 */
	public static void register(Application application) {
		if (instance != null)
			return;
		
		instance = new GalveraActivityTracker();
		application.registerActivityLifecycleCallbacks(instance);
	}
	
	/**
	 * The old reference is cleared before it is replaced, so it no longer points at the previous
	 * activity.
	 */
	private static void setCurrentActivity(Activity _activity) {
		if (currentActivity != null)
			currentActivity.clear();
		currentActivity = new WeakReference(_activity);
	}
	
	/**
	 * Compares with equals against live listeners only. Cleared references never match.
	 */
	private static boolean containsListener(IGalveraListener _listener) {
		if (listeners == null)
			return false;
		
		synchronized (listeners) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
				WeakReference weakReference = (WeakReference)iterator.next();
				if (weakReference != null && weakReference.get() != null) {
					IGalveraListener storedListener = (IGalveraListener)weakReference.get();
					if (storedListener.equals(_listener))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Counts cleared weak references too, so this can return true when no listener is still alive.
	 */
	public static boolean hasListeners() {
		return listeners != null && listeners.size() > 0;
	}
	
	public static Activity getCurrentActivity() {
		return currentActivity != null ? (Activity)currentActivity.get() : null;
	}
	
	// An Galvera activity counts as launched over the host when the tracked activity is not an
	// Galvera activity and is either the task root, part of the Galvera app or part of the
	// tracked host package.
	
	private static boolean isGalveraLaunch(Activity activity) {
		if (currentActivity == null ||
				currentActivity.get() == null ||
				((Activity)currentActivity.get()) instanceof GalveraActivity
		) {
			return false;
		}
		
		if (!((Activity)currentActivity.get()).isTaskRoot() &&
				!((Activity)currentActivity.get()).getPackageName().equalsIgnoreCase("com.galvera.everyplayapp") &&
				!((Activity)currentActivity.get()).getPackageName().equalsIgnoreCase(hostPackageName)) 
		{
			return false;
		}
		
		// Only the move from a non-Galvera activity to an Galvera activity counts.
		if (activity instanceof GalveraActivity)
			return true;

		return false;
	}
	
	public static void addListener(Activity _activity, IGalveraListener _listener) {
		// Registers a listener for Galvera callbacks and tracks the host activity
		if (listeners == null)
			listeners = new ArrayList();
		
		// A listener already present is not added twice, but the activity is still updated below.
		if (!containsListener(_listener)) {
			synchronized (listeners) {
				listeners.add(new WeakReference(_listener));
			}
		}

		// The given activity becomes current before it is resumed. It must not be null, because
		// its Application is needed for registration.
		setCurrentActivity(_activity);
		register(_activity.getApplication());
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		// Called when an activity is first created.
		GalveraNativeBridge.callStaticVoidMethod(false, true, "onActivityCreated", activity.getClass().getName(), activity);
		
		// At creation the tracked activity is still the previously resumed one, because
		// onActivityResumed for the new activity has not run yet.
		if (isGalveraLaunch(activity)) {
			dispatchEvent(GalveraEvent.SHOWN); // Galvera is shown to the user
			
			EventParams params = new EventParams();
			params.put("eventType", "openGalvera");
			EventBus.post("event/ui", params);
		} 
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
		// Called when an activity is destroyed
		GalveraNativeBridge.callStaticVoidMethod(false, true, "onActivityDestroyed", activity.getClass().getName(), activity);
		
		// A finishing Galvera activity is destroyed after the activity beneath it has resumed.
		// That activity is current here, so the launch check matches.
		if (isGalveraLaunch(activity)) {
			dispatchEvent(GalveraEvent.HIDDEN); // Galvera is hidden to the user
			
			EventParams params = new EventParams();
			params.put("eventType", "closeGalvera");
			EventBus.post("event/ui", params);
			// The close event is posted before the bus is cleared.
			EventBus.clear();
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		// Called when an activity is paused
		GalveraNativeBridge.callStaticVoidMethod(false, true, "onActivityPaused", activity.getClass().getName(), activity);
		EventBus.onPause();
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		// Called when an activity is resumed
		GalveraNativeBridge.callStaticVoidMethod(false, true, "onActivityResumed", activity.getClass().getName(), activity);
		
		setCurrentActivity(activity);
		EventBus.onResume();
		
		// Track host package name which is not Galvera
		if (activity != null && !activity.getPackageName().equalsIgnoreCase("com.galvera.everyplayapp") && !(activity instanceof GalveraActivity)) {
			// Galvera activities never overwrite this, so it keeps the last host package while
			// Galvera is in front.
			hostPackageName = activity.getPackageName();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		// Nothing to save
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Called when an activity is started
		GalveraNativeBridge.callStaticVoidMethod(false, true, "onActivityStarted", activity.getClass().getName(), activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Called when an activity is stopped
	}
	
	/**
	 * Listeners are called synchronously on the caller's thread while the list lock is held.
	 * Callers must pass params in the order each case reads them. A missing argument throws, and a
	 * wrong type silently skips that listener.
	 */
	public static void dispatchEvent(GalveraEvent event, Object... params)
	{
		if (listeners != null) {
			synchronized (listeners) {
				for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
					WeakReference weakReference = (WeakReference)iterator.next();
					if (weakReference != null && weakReference.get() != null) {
						IGalveraListener listener = (IGalveraListener)weakReference.get();
						switch (event) {
							case SHOWN:
								listener.onGalveraShown();
								break;
							case HIDDEN:
								listener.onGalveraHidden();
								break;
							case READY_FOR_RECORDING:
								if (params[0] instanceof Integer)
									listener.onGalveraReadyForRecording((Integer)params[0]);
								break;
							case THUMBNAIL_READY_AT_FILE_PATH:
								if (params[0] instanceof String)
									listener.onGalveraThumbnailReadyAtFilePath((String)params[0]);
								break;
							case THUMBNAIL_READY_AT_TEXTUREID:
								if (params[0] instanceof Integer && params[1] instanceof Integer)
									listener.onGalveraThumbnailReadyAtTextureId((Integer)params[0], (Integer)params[1]);
								break;
							case RECORDING_STARTED:
								listener.onGalveraRecordingStarted();
								break;
							case RECORDING_STOPPED:
								listener.onGalveraRecordingStopped();
								break;
							case UPLOAD_DID_START:
								if (params[0] instanceof Integer)
									listener.onGalveraUploadDidStart((Integer)params[0]);
								break;
							case UPLOAD_DID_PROGRESS:
								// Progress must be boxed as Double, for example (7, 0.5). An
								// Integer or Float progress is skipped.
								if (params[0] instanceof Integer && params[1] instanceof Double)
									listener.onGalveraUploadDidProgress((Integer)params[0], (Double)params[1]);
								break;
							case UPLOAD_DID_COMPLETE:
								if (params[0] instanceof Integer)
									listener.onGalveraUploadDidComplete((Integer)params[0]);
								break;
						}
					}
				}
			}
		}
	}
}
