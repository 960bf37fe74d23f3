package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraResultReceiver;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.view.auth.GalveraAddConnectionActivity;
import com.galvera.Galvera.view.auth.GalveraAuthActivity;
import com.galvera.Galvera.view.browser.GalveraBrowserActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;

import java.util.List;

/**
 * The Class ActivityLauncher.
 */
public final class ActivityLauncher {

    /**
     * Request codes only increase and are never reset. Each callback launch gets a new one,
     * starting at 1.
     */
    private static int requestCodeCounter = 0;

    /**
     * Callbacks stay here until deliverActivityResult removes them; a result that never arrives
     * leaves its entry in place.
     */
    private static SparseArray pendingCallbacks = new SparseArray();

    /**
     * Launch an activity using current activity context
     * 
     * @param intent
     *            intent to launch
     */
    public static void launch(final Intent intent) {
        // The return value is unused; the actual lookup happens again in launchWithCallback.
        GalveraActivityCallbacks.getCurrentActivity();
        launchWithCallback(intent, null);
    }

    /**
     * Launch an activity using current activity context and a callback for onActivityResult
     * 
     * @param intent
     *            the intent to launch
     * @param callback
     *            the callback
     */
    public static void launchWithCallback(final Intent intent, final ActivityResultListener callback) {
        final Context context = GalveraActivityCallbacks.getCurrentActivity();
        // Outside Galvera's own activities, results come back through a ResultReceiver extra
        // rather than onActivityResult.
        if (!(context instanceof GalveraBaseActivity)) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final ResultReceiver resultReceiver = new GalveraResultReceiver(handler, callback);

            // Re-create the receiver from a parcel so that it can be passed in the intent
            final Parcel parcel = Parcel.obtain();
            // Writing the receiver to a parcel and reading it back yields a plain ResultReceiver
            // that still forwards to the original, so the intent never carries the custom
            // subclass.
            resultReceiver.writeToParcel(parcel, 0);
            // Rewind the parcel before reading, or createFromParcel would start at the end of the
            // written data.
            parcel.setDataPosition(0);
            ResultReceiver finalResultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            intent.putExtra("GalveraResultReceiver", finalResultReceiver);
        }

        if (callback != null) {
            requestCodeCounter++;
            // The callback is stored before the launch, so it stays registered even if the launch
            // fails or the context is not an Activity.
            pendingCallbacks.put(requestCodeCounter, callback);
            try {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, requestCodeCounter);
                } else {
                    GalveraLog.warning("Context is not an instance of Activity");
                }
            } catch (final ActivityNotFoundException anfe) {
                GalveraLog.warning("Could not find activity: " + anfe.getMessage());
            } catch (final Exception e) {
                GalveraLog.warning("Error starting activity: " + e.getMessage());
            }
        } else {
            try {
                // This throws NullPointerException when there is no current activity; the generic
                // Exception catch turns it into a warning.
                context.startActivity(intent);
            } catch (final ActivityNotFoundException anfe) {
                GalveraLog.warning("Could not find activity: " + anfe.getMessage());
            } catch (final Exception e) {
                GalveraLog.warning("Error starting activity: " + e.getMessage());
            }
        }
    }

    /**
     * Launch package
     * 
     * @param packageId
     *            the package id of the app to be launched
     * @return true, if successful
     */
    public static boolean launchPackage(final String packageId) {
        boolean isInstalled = SystemInfo.isPackageInstalled(packageId);
        boolean launched = false;
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();

        if (isInstalled && activity != null) {
            final PackageManager manager = activity.getPackageManager();
            final Intent i = manager.getLaunchIntentForPackage(packageId);
            if (i != null) {
                // The launch is posted to the UI thread, so true means an intent was found and
                // queued, not that the app actually started.
                activity.runOnUiThread(new StartActivityRunnable(activity, i));
                launched = true;
            }
        }
        return launched;
    }

    /**
     * Deliver activity result.
     * 
     * @param requestCode
     *            the request code
     * @param resultCode
     *            the result code
     * @param data
     *            the intent with extras
     * @param resultData
     *            the result data
     * @return true, if callback found
     */
    public static boolean deliverActivityResult(final int requestCode, final int resultCode, final Intent data, final Bundle resultData) {
        final ActivityResultListener callback = (ActivityResultListener) pendingCallbacks.get(requestCode);

        if (callback == null) {
            return false;
        } else {
            // Each callback is removed before it runs, so it fires at most once per request code.
            pendingCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data, resultData);
            return true;
        }
    }

    /**
     * Checks if social activity in foreground
     * 
     * @return true, if social activity is showing
     */
    public static boolean isSocialActivityShowing() {
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null && activity instanceof GalveraSocialActivity && !activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if sharing modal activity in foreground
     * 
     * @return true, if sharing modal activity is showing
     */
    public static boolean isSharingModalActivityShowing() {
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null && activity instanceof GalveraSharingModalActivity && !activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the activity intent. Wraps the acquiring of Activity object from ActivityHolder
     * 
     * @param intentType
     *            the intent type
     * @return the intent
     */
    public static Intent createActivityIntent(final Screen intentType) {

        Class<? extends Activity> cls = null;

        switch (intentType) {
        case VIDEO_PLAYER:
            cls = GalveraVideoPlayerActivity.class;
            break;
        case VIDEO_EDITOR:
            cls = GalveraVideoEditorActivity.class;
            break;
        case SOCIAL:
            cls = GalveraSocialActivity.class;
            break;
        case BROWSER:
            cls = GalveraBrowserActivity.class;
            break;
        case AUTH:
            cls = GalveraAuthActivity.class;
            break;
        case ADD_CONNECTION:
            cls = GalveraAddConnectionActivity.class;
            break;
        case SHARING_MODAL:
            cls = GalveraSharingModalActivity.class;
            break;
        case TEXT_INPUT:
            cls = GalveraTextInputActivity.class;
            break;
        default:
            // An unhandled type leaves cls null and still produces an intent with no target
            // component.
            GalveraLog.info("Unhandled intentType: " + intentType);
        }

        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null) {
            final Intent i = new Intent(activity.getBaseContext(), cls);
            // Every Galvera activity opens without a transition animation.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return i;
        }
        // Returns null when there is no current activity; callers that use the intent before
        // checking for null will throw.
        return null;
    }

    /**
     * Query activities by given intent. Wraps the acquiring of Activity object from ActivityHolder
     * 
     * @param intent
     *            the intent to match
     * @return the a list of resolve info to match the given intent
     */
    public static List<ResolveInfo> queryActivities(final Intent intent) {

        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null && intent != null) {
            final List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return resolveInfo;
        }

        return null;
    }
}
