/*
 * Tracks the host app's activity lifecycle in static state and relays it to the native layer, the
 * analytics queue and a single IGalveraListener. attach stores the listener, replays a held event,
 * records the activity through a weak reference and registers one callbacks instance on the
 * Application. Each lifecycle callback forwards to GalveraNativeBridge. Resume updates the current
 * activity and reloads saved events, and pause pauses the queue. Creating or destroying a Galvera
 * activity over a host activity raises SHOWN or HIDDEN and queues a UI analytics event.
 * deliverOrQueue posts events to the main thread and holds one event until a listener exists.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.view.GalveraBaseActivity;

import java.lang.ref.WeakReference;

public final class GalveraActivityCallbacks implements android.app.Application.ActivityLifecycleCallbacks
{	
	private static boolean registered = false;
	/**
	 * The weak reference lets a finished activity be garbage collected, so get() may return null
	 * and every reader checks for it.
	 */
	private static WeakReference currentActivity = null;
	/**
	 * Only one listener is held; each attach call replaces the earlier one.
	 */
	private static IGalveraListener listener = null;
	private static GalveraActivityCallbacks instance = null;
	/**
	 * At most one undelivered event is held; pendingType is meaningful only while this flag is
	 * true.
	 */
	private static boolean pendingEvent = false;
	private static int pendingType = 0;

	public GalveraActivityCallbacks()
	{
	}

	/**
	 * With a listener, the event is posted to the main looper inside an EventDeliveryRunnable, so
	 * delivery happens later on the UI thread even when this is called there. Without one, the
	 * event is stored, and a later call replaces it: queuing 3 and then 5 before attach delivers
	 * only 5.
	 */
	public static void deliverOrQueue(int event)
	{
		if(isListening())
		{
			(new Handler(Looper.getMainLooper())).post(new EventDeliveryRunnable(event));
			// Nothing is lost by clearing the flag here, since the event has just been posted.
			pendingEvent = false;
		} else
		{
			pendingType = event;
			pendingEvent = true;
		}
	}

	public static boolean isListening()
	{
		if(GalveraActivityCallbacks.listener != null)
		{
			return true;
		} else
		{
			return false;
		}
	}

	// True when an Galvera activity is opened on top of a host activity
	private static boolean isGalveraLaunch(Activity launchingActivity) {
		// With no recorded or still-live current activity, nothing counts as a launch.
		if (GalveraActivityCallbacks.currentActivity == null || GalveraActivityCallbacks.currentActivity.get() == null) {
			return false;
		}
		String currentPackageName = ((Activity) GalveraActivityCallbacks.currentActivity.get()).getPackageName();
		// This returns false when the current activity is an Galvera activity; the task-root and
		// package tests together always hold, so a host activity that opens an Galvera activity
		// counts whether or not it is the task root.
		if ((GalveraActivityCallbacks.currentActivity.get() instanceof GalveraBaseActivity)
				|| !(((Activity) GalveraActivityCallbacks.currentActivity.get()).isTaskRoot()
					|| currentPackageName.equalsIgnoreCase("com.galvera.everyplayapp")
					|| !(currentPackageName.equalsIgnoreCase("com.galvera.everyplayapp")
						|| (GalveraActivityCallbacks.currentActivity.get() instanceof GalveraBaseActivity))))
			return false;
		return launchingActivity instanceof GalveraBaseActivity;
	}

	/**
	 * Returns null both before any activity has been recorded and after the recorded one has been
	 * collected.
	 */
	public static Activity getCurrentActivity()
	{
		if(GalveraActivityCallbacks.currentActivity != null)
		{
			return (Activity)GalveraActivityCallbacks.currentActivity.get();
		} else
		{
			return null;
		}
	}

	/**
	 * The current activity unless it is gone, finishing or destroyed.
	 */
	public static Activity getForegroundActivity()
	{
		Activity activity = getCurrentActivity();
		if(activity != null && !activity.isFinishing() && !activity.isDestroyed())
		{
			return activity;
		} else
		{
			return null;
		}
	}

	/**
	 * Any earlier reference is cleared before it is replaced, and each call wraps the activity in
	 * a new WeakReference.
	 */
	private static void setCurrentActivity(Activity currentAct)
	{
		if(GalveraActivityCallbacks.currentActivity != null)
		{
			GalveraActivityCallbacks.currentActivity.clear();
		}
		GalveraActivityCallbacks.currentActivity = new WeakReference(currentAct);
	}

	/**
	 * currentAct must not be null, since its class and Application are read. The listener is set
	 * before the held event is replayed, so deliverOrQueue finds it and posts the event rather
	 * than storing it again; with a null _listener the event is stored again.
	 */
	public static void attach(Activity currentAct, IGalveraListener _listener)
	{
		StringBuilder builder = new StringBuilder();
		StringBuilder withActivity = builder.append("Adding host application activity: ").append(currentAct).append(", ");
		Class cls = currentAct.getClass();
		String name = cls.getName();
		withActivity = withActivity.append(name);
		String logMsg = withActivity.toString();
		GalveraActivityCallbacks.listener = _listener;
		if(pendingEvent)
		{
			pendingEvent = false;
			deliverOrQueue(pendingType);
		}
		Application app = currentAct.getApplication();
		setCurrentActivity(currentAct);
		// Only the first call registers callbacks, because register checks the static instance, so
		// repeated attach calls never add duplicates.
		register(app);
	}

	public final void onActivityCreated(Activity createdActivity, Bundle bundle)
	{
		StringBuilder builder = new StringBuilder();
		StringBuilder withPrefix = builder.append("Activity: ");
		Class cls = createdActivity.getClass();
		String name = cls.getName();
		withPrefix = withPrefix.append(name);
		StringBuilder withSuffix = withPrefix.append(" created");
		String logMsg = withSuffix.toString();
		// Every activity of the application that is created is reported to the native side along
		// with its class name.
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityCreated", createdActivity.getClass().getName(), createdActivity);
		// SHOWN and an "openGalvera" analytics event are sent only for Galvera launched over a
		// host activity.
		if(isGalveraLaunch(createdActivity)) {
			dispatchEvent(GalveraEvent.SHOWN, new Object[0]);
			AnalyticsEvent event = new AnalyticsEvent();
			event.put("eventType", "openGalvera");
			// Open and close events are queued under the same "event/ui" key.
			AnalyticsEventQueue.queueEvent("event/ui", event);
		}
	}

	public final void onActivityDestroyed(Activity destroyedActivity) {
		StringBuilder builder = new StringBuilder();
		StringBuilder withPrefix = builder.append("Activity: ");
		Class cls = destroyedActivity.getClass();
		String name = cls.getName();
		withPrefix = withPrefix.append(name);
		StringBuilder withSuffix = withPrefix.append(" destroyed");
		String logMsg = withSuffix.toString();
		String className = destroyedActivity.getClass().getName();
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityDestroyed", className, destroyedActivity);
		// The same launch check applies on destroy, so HIDDEN pairs with SHOWN. The queue resumes
		// after the "closeGalvera" event is added.
		if(isGalveraLaunch(destroyedActivity)) {
			dispatchEvent(GalveraEvent.HIDDEN, new Object[0]);
			AnalyticsEvent event = new AnalyticsEvent();
			event.put("eventType", "closeGalvera");
			AnalyticsEventQueue.queueEvent("event/ui", event);
			AnalyticsEventQueue.resume();
		}
	}

	public final void onActivityPaused(Activity pausedActivity) {
		StringBuilder builder = new StringBuilder();
		StringBuilder withPrefix = builder.append("Activity: ");
		Class cls = pausedActivity.getClass();
		String name = cls.getName();
		withPrefix = withPrefix.append(name);
		StringBuilder withSuffix = withPrefix.append(" paused");
		String logMsg = withSuffix.toString();
		String className = pausedActivity.getClass().getName();
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityPaused", className, pausedActivity);
		// Pausing any activity pauses the analytics queue; the queue is resumed when a Galvera
		// activity opened over a host activity is destroyed.
		AnalyticsEventQueue.pause();
	}

	public final void onActivityResumed(Activity resumedActivity)
	{
		StringBuilder builder = new StringBuilder();
		StringBuilder withPrefix = builder.append("Activity: ");
		Class cls = resumedActivity.getClass();
		String name = cls.getName();
		withPrefix = withPrefix.append(name);
		StringBuilder withSuffix = withPrefix.append(" resumed");
		String logMsg = withSuffix.toString();
		String className = resumedActivity.getClass().getName();
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityResumed", className, resumedActivity);
		// The resumed activity, host or Galvera, becomes current before saved events load, and it
		// is the reference that isGalveraLaunch checks for the next created or destroyed activity.
		setCurrentActivity(resumedActivity);
		AnalyticsEventQueue.loadSavedEvents();
	}

	public final void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
	}

	public final void onActivityStarted(Activity startedActivity) {
		StringBuilder builder = new StringBuilder();
		StringBuilder withPrefix = builder.append("Activity: ");
		Class cls = startedActivity.getClass();
		String name = cls.getName();
		withPrefix = withPrefix.append(name);
		StringBuilder withSuffix = withPrefix.append(" started");
		String logMsg = withSuffix.toString();
		String className = startedActivity.getClass().getName();
		GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityStarted", className, startedActivity);
	}

	/**
	 * Stop and save-state events are not forwarded anywhere.
	 */
	public final void onActivityStopped(Activity activity) { }

	/**
	 * The null check on instance makes this run once; after that the apps argument is ignored.
	 */
	public static void register(Application apps) {
		if(GalveraActivityCallbacks.instance != null) {
			return;
		}
		GalveraActivityCallbacks.instance = new GalveraActivityCallbacks();
		apps.registerActivityLifecycleCallbacks(GalveraActivityCallbacks.instance);
		return;
	}

	/**
	 * With no listener set, events are dropped here; unlike deliverOrQueue, nothing is kept for
	 * later.
	 */
	public static void dispatchEvent(GalveraEvent eventType, Object... eventArgs) {
		if(GalveraActivityCallbacks.listener != null) {
			switch(eventType) {
			case SHOWN:
				listener.onGalveraShown();
				break;
			case HIDDEN:
				listener.onGalveraHidden();
				break;
			case READY_FOR_RECORDING:
				// Arguments are type-checked: dispatchEvent(UPLOAD_DID_PROGRESS, 4, 0.5) calls
				// onGalveraUploadDidProgress(4, 0.5), but passing the Integer 1 instead of 1.0
				// skips the call, and too few arguments throw ArrayIndexOutOfBoundsException.
				if(eventArgs[0] instanceof Integer) {
					listener.onGalveraReadyForRecording((Integer)eventArgs[0]);
				}
				break;
			case RECORDING_STARTED:
				listener.onGalveraRecordingStarted();
				break;
			case RECORDING_STOPPED:
				listener.onGalveraRecordingStopped();
				break;
			case THUMBNAIL_READY_AT_FILE_PATH:
				if(eventArgs[0] instanceof String) {
					listener.onGalveraThumbnailReadyAtFilePath((String)eventArgs[0]);
				}
				break;
			case THUMBNAIL_READY_AT_TEXTUREID:
				if(eventArgs[0] instanceof Integer && eventArgs[1] instanceof Integer) {
					listener.onGalveraThumbnailReadyAtTextureId((Integer)eventArgs[0], (Integer)eventArgs[1]);
				}
				break;
			case UPLOAD_DID_START:
				if(eventArgs[0] instanceof Integer) {
					listener.onGalveraUploadDidStart((Integer)eventArgs[0]);
				}
				break;
			case UPLOAD_DID_PROGRESS:
				if(eventArgs[0] instanceof Integer && eventArgs[1] instanceof Double) {
					listener.onGalveraUploadDidProgress((Integer)eventArgs[0], (Double)eventArgs[1]);
				}
				break;
			case UPLOAD_DID_COMPLETE:
				if(eventArgs[0] instanceof Integer) {
					listener.onGalveraUploadDidComplete((Integer)eventArgs[0]);
				}
				break;
			case FACECAM_RECORDING_PERMISSION:
				if(eventArgs[0] instanceof Integer) {
					listener.onGalveraFaceCamRecordingPermission((Integer)eventArgs[0]);
				}
				break;
			case FACECAM_SESSION_STARTED:
				listener.onGalveraFaceCamSessionStarted();
				break;
			case FACECAM_SESSION_STOPPED:
				listener.onGalveraFaceCamSessionStopped();
				break;
			case ACCOUNT_DID_CHANGE:
				listener.onGalveraAccountDidChange();
			}
		}
	}
}
