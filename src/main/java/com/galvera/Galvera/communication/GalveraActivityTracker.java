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
import java.lang.reflect.Method;

/**
 * Tracks started and paused Activities and passes events to IGalveraListener
 */
public final class GalveraActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Activity events used with IGalveraListener
     */
    public final static class ActivityEvent {
        public static final int SHOWN = 1;
        public static final int HIDDEN = 2;
        public static final int READY_FOR_RECORDING = 3;
        public static final int RECORDING_STARTED = 4;
        public static final int RECORDING_STOPPED = 5;
        public static final int FACECAM_SESSION_STARTED = 6;
        public static final int FACECAM_PERMISSION = 7;
        public static final int FACECAM_SESSION_STOPPED = 8;
        public static final int UPLOAD_STARTED = 9;
        public static final int UPLOAD_PROGRESS = 10;
        public static final int UPLOAD_COMPLETED = 11;
        public static final int THUMBNAIL_READY = 12;
        public static final int ACCOUNT_CHANGED = 13;

        /**
         * NOTE: this list needs to be updated every time a new value is added
         */
        private static final int[] ALL_VALUES = new int[]{
            SHOWN,
            HIDDEN,
            READY_FOR_RECORDING,
            RECORDING_STARTED,
            RECORDING_STOPPED,
            FACECAM_SESSION_STARTED,
            FACECAM_PERMISSION,
            FACECAM_SESSION_STOPPED,
            UPLOAD_STARTED,
            UPLOAD_PROGRESS,
            UPLOAD_COMPLETED,
            THUMBNAIL_READY,
            ACCOUNT_CHANGED,
        };

        /**
         * Returns all possible values for generic enumeration.
         *
         * @return list of all possible values from {@link com.galvera.Galvera.communication.GalveraActivityTracker.ActivityEvent}
         */
        public static int[] values(){
            // A copy is returned so callers cannot alter the shared table of values.
            return ALL_VALUES.clone();
        }
    }

    /**
     * Set once the isDestroyed lookup throws; nothing in this class reads it back.
     */
    private static boolean reflectionFailed = false;

    /**
     * Held weakly so the tracker does not keep a finished Activity alive; it is replaced on every
     * resume.
     */
    private static WeakReference<Activity> currentActivity = null;
    private static IGalveraListener listener = null;
    private static GalveraActivityTracker instance = null;

    /**
     * At most one event is held until a listener exists; a second queued event overwrites the type
     * of the first.
     */
    private static boolean hasPendingEvent = false;
    private static int pendingEventType = 0;

    private static boolean galveraVisible = false;

    /**
     * Sets {@link IGalveraListener} event to dispatch when any host application
     * Activity has been paused or resumed and attaches the {@link GalveraActivityTracker}
     * to get these events.
     *
     * @param galveraListener {@link IGalveraListener}
     * @param activity Activity originating the event, should be the host application's Activity
     */
    public static void attach(Activity activity, IGalveraListener galveraListener) {

        // The listener is set before the queued event is replayed so that dispatchOrQueue finds it
        // and posts the event instead of queueing it again.
        GalveraActivityTracker.listener = galveraListener;

        if (hasPendingEvent) {
            hasPendingEvent = false;
            // Only the type is kept, and it is always delivered as READY_FOR_RECORDING.
            dispatchOrQueue(pendingEventType);
        }

        setCurrentActivity(activity);

        // Registers the Activity tracker if needed
        register(activity.getApplication());
    }

    /**
     * Dispatches ready-for-recording event if galveraListener has been attached,
     * otherwise queues the event until a listener is attached.
     */
    public static void dispatchOrQueue(final int type) {
        // Whatever the caller passes, the type is sent as the argument of a READY_FOR_RECORDING
        // event, not as the event itself.
        final boolean isAvailable = hasListener();

        if (isAvailable) {
            // Posted to the main looper so the listener is always called on the UI thread,
            // whatever thread queued it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(ActivityEvent.READY_FOR_RECORDING, type);
                }
            });

            hasPendingEvent = false;
        } else {
            pendingEventType = type;
            hasPendingEvent = true;
        }
    }

    /**
     * Registers the Activity tracker for Activity lifecycle callbacks, once.
     *
     * @param application Application
     */
    public static void register(Application application) {
        // Registration happens only once per process; later calls with another Application are
        // ignored.
        if(instance != null){
            return;
        }

        instance = new GalveraActivityTracker();
        application.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * Sets the currently active Activity.
     *
     * @param activity the active Activity
     */
    private static void setCurrentActivity(Activity activity) {
        if (currentActivity != null) {
            // Clearing the old reference only drops this holder's link; the Activity itself is not
            // touched.
            currentActivity.clear();
        }
        currentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * @return a boolean value indicating if the IGalveraListener is attached
     */
    public static boolean hasListener() {
        if (GalveraActivityTracker.listener != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the currently active Activity.
     */
    public static Activity getCurrentActivity() {
        if (currentActivity != null) {
            return currentActivity.get();
        }
        return null;
    }

    /**
     * Returns the current Activity unless it is gone, finishing or destroyed.
     */
    public static Activity getForegroundActivity() {
        // Each get() reads the weak reference again, so the Activity could still be collected
        // between the checks.
        if (currentActivity != null && currentActivity.get() != null && !currentActivity.get().isFinishing() && !isActivityDestroyed(currentActivity.get())) {
            return currentActivity.get();
        }
        return null;
    }

    /**
     * Checks whether the given Activity is an GalveraActivity opened on top of
     * a current Activity that is not one.
     *
     * @param activity Activity type to check
     * @return is the Activity GalveraActivity
     */
    private static boolean isGalveraActivity(Activity activity) {
        // With no current Activity known, nothing counts as an Galvera screen, so no SHOWN or
        // HIDDEN is sent.
        if (currentActivity == null || currentActivity.get() == null) {
            return false;
        }

        String currentPackageName = currentActivity.get().getPackageName();

        boolean isRoot = currentActivity.get().isTaskRoot();
        boolean isUIApp = currentPackageName.equalsIgnoreCase("com.galvera.everyplayapp");
        // When the current Activity is not an GalveraActivity, isCurrentApp is true unless the
        // package is the UI app, so together with isUIApp the inner condition always holds.
        boolean isCurrentApp = !isUIApp && !(currentActivity.get() instanceof GalveraBaseActivity);

        if (!(currentActivity.get() instanceof GalveraBaseActivity)) {
            if (isRoot || isUIApp || isCurrentApp) {
                if (activity instanceof GalveraBaseActivity) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Calls Activity.isDestroyed() through reflection; false where it is not available.
     */
    private static boolean isActivityDestroyed(Activity target) {
        Method isDestroyed = null;
        try {
            // The lookup is repeated on every call; where the method does not exist, the Activity
            // is treated as not destroyed.
            isDestroyed = Activity.class.getMethod("isDestroyed");
        } catch (Exception e) {
            if (!reflectionFailed) {
                reflectionFailed = true;
            }
        }

        boolean isAlive = false;
        if (isDestroyed != null && target != null) {
            try {
                // Despite its name, isAlive holds the result of isDestroyed(); true means the
                // Activity is destroyed.
                isAlive = (Boolean) isDestroyed.invoke(target);
            } catch (Exception e) {
            }
        }

        return isAlive;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Checked before the resume that makes this Activity current, so the comparison is against
        // the Activity underneath it.
        if (isGalveraActivity(activity)) {
            galveraVisible = true;
        }
        GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityCreated",
                activity.getClass().getName(), activity);

        // Checked again after the native call; the answer is the same unless the current Activity
        // changed in between.
        if (isGalveraActivity(activity)) {
            notifyListener(ActivityEvent.SHOWN);

            AnalyticsEvent e = new AnalyticsEvent();
            e.put("eventType", "openGalvera");
            AnalyticsEventQueue.queueEvent("event/ui", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityStarted",
                activity.getClass().getName(), activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        GalveraNativeBridge.callStaticVoidMethod(false, false,"onActivityResumed",
                activity.getClass().getName(), activity);

        // Every resumed Activity becomes the current one, including Galvera's own screens.
        setCurrentActivity(activity);
        AnalyticsEventQueue.loadSavedEvents();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityPaused",
                activity.getClass().getName(), activity);
        AnalyticsEventQueue.pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // By destroy time the GalveraActivity has usually been current, so this is true only if
        // some other Activity was resumed after it.
        if (isGalveraActivity(activity)) {
            galveraVisible = false;
        }
        GalveraNativeBridge.callStaticVoidMethod(false, false, "onActivityDestroyed",
                activity.getClass().getName(), activity);

        if (isGalveraActivity(activity)) {
            notifyListener(ActivityEvent.HIDDEN);

            AnalyticsEvent e = new AnalyticsEvent();
            e.put("eventType", "closeGalvera");
            AnalyticsEventQueue.queueEvent("event/ui", e);
            // Flushed on close so the pending analytics events are sent when the Galvera UI goes
            // away.
            AnalyticsEventQueue.resume();
        }
    }

    /**
     * Notifies {@link IGalveraListener} of an event.
     *
     * @param event Event type
     * @param arguments Arguments related to the event to call
     */
    public static void notifyListener(int event, Object... arguments) {
        // Events that arrive with no listener are dropped here; only dispatchOrQueue keeps an
        // event.
        if (listener == null) {
            return;
        }

        switch (event) {
            case ActivityEvent.SHOWN:
                listener.onGalveraShown();
                break;
            case ActivityEvent.HIDDEN:
                listener.onGalveraHidden();
                break;
            case ActivityEvent.READY_FOR_RECORDING:
                // Arguments are checked by type; a mismatched event is ignored silently, but a
                // missing argument throws.
                if (arguments[0] instanceof Integer) {
                    listener.onGalveraReadyForRecording((Integer)arguments[0]);
                }
                break;
            case ActivityEvent.THUMBNAIL_READY:
                if (arguments[0] instanceof Integer && arguments[1] instanceof Integer) {
                    listener.onGalveraThumbnailReadyAtTextureId((Integer)arguments[0], (Integer)arguments[1]);
                }
                break;
            case ActivityEvent.RECORDING_STARTED:
                listener.onGalveraRecordingStarted();
                break;
            case ActivityEvent.RECORDING_STOPPED:
                listener.onGalveraRecordingStopped();
                break;
            case ActivityEvent.UPLOAD_STARTED:
                if (arguments[0] instanceof Integer) {
                    listener.onGalveraUploadDidStart((Integer)arguments[0]);
                }
                break;
            case ActivityEvent.UPLOAD_PROGRESS:
                // The upload progress arrives as a Double, not a float.
                if (arguments[0] instanceof Integer && arguments[1] instanceof Double) {
                    listener.onGalveraUploadDidProgress((Integer)arguments[0], (Double)arguments[1]);
                }
                break;
            case ActivityEvent.UPLOAD_COMPLETED:
                if (arguments[0] instanceof Integer) {
                    listener.onGalveraUploadDidComplete((Integer)arguments[0]);
                }
                break;
            case ActivityEvent.FACECAM_PERMISSION:
                if (arguments[0] instanceof Integer) {
                    listener.onGalveraFaceCamRecordingPermission((Integer)arguments[0]);
                }
                break;
            case ActivityEvent.FACECAM_SESSION_STARTED:
                listener.onGalveraFaceCamSessionStarted();
                break;
            case ActivityEvent.FACECAM_SESSION_STOPPED:
                listener.onGalveraFaceCamSessionStopped();
                break;
            case ActivityEvent.ACCOUNT_CHANGED:
                listener.onGalveraAccountDidChange();
                break;
        }
    }
}
