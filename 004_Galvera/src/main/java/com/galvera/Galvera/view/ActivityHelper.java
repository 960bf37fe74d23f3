/*
 * Static helpers that start the app's screens from whichever activity DeviceInfo reports as top,
 * and route activity results back to listeners. createIntent maps a Screen value to its activity
 * class and builds an intent without animation. startActivityWithCallback stores a listener under
 * a fresh request code in a shared static map and starts the activity for a result. When that
 * result arrives, deliverResult looks up the code, removes the entry and calls the listener once.
 * Most methods read the top activity first and give up with false or null when there is none.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraResultReceiver;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.auth.GalveraAddConnectionActivity;
import com.galvera.Galvera.view.auth.GalveraAuthActivity;
import com.galvera.Galvera.view.browser.GalveraBrowserActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;

import java.util.List;

public final class ActivityHelper
{
    /**
     * Request-code counter, incremented before each use, so the first listener registered gets
     * code 1, the next gets 2, and so on; it is static and shared by every caller.
     */
    private static int nextRequestCode = 0;
    /**
     * Maps request code to its pending ActivityResultListener; an entry lives from
     * startActivityWithCallback until deliverResult consumes it.
     */
    private static SparseArray resultCallbacks = new SparseArray();

    /**
     * Returns true only if a listener was registered for requestCode, so the caller can tell
     * whether the result was matched. Example: after two callback launches, code 2 reaches the
     * second listener and is then forgotten, so delivering 2 again returns false.
     */
    public static boolean deliverResult(int requestCode, int resultCode, Intent data, Bundle extras)
    {
        ActivityResultListener listener = (ActivityResultListener)resultCallbacks.get(requestCode);
        if (listener == null)
            return false;
        // Removed before the call, so each listener fires at most once; a launch made from inside
        // the listener gets a new code.
        resultCallbacks.remove(requestCode);
        listener.onActivityResult(resultCode, data, extras);
        return true;
    }

    public static boolean isSharingModalOpen()
    {
        boolean open = false;
        Activity activity = DeviceInfo.getTopActivity();
        // A finishing activity can still be reported as top, so it does not count as open.
        if ((activity != null) && ((activity instanceof GalveraSharingModalActivity)) && (!activity.isFinishing()))
            open = true;
        return open;
    }

    public static boolean isSocialActivityOpen()
    {
        boolean open = false;
        Activity activity = DeviceInfo.getTopActivity();
        if ((activity != null) && ((activity instanceof GalveraSocialActivity)) && (!activity.isFinishing()))
            open = true;
        return open;
    }

    /**
     * True means the launch was queued on the UI thread, not that the app has started. It returns
     * false if the package is not installed, no activity is on top, or the package has no launch
     * intent.
     */
    public static boolean launchApp(String packageName)
    {
        if (DeviceUtils.isPackageInstalled(packageName))
        {
            Activity activity = DeviceInfo.getTopActivity();
            if (activity != null)
            {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null)
                {
                    activity.runOnUiThread(new StartActivityRunnable(activity, intent));
                    return true;
                }
            }
        }
        return false;
    }

    public static List queryActivities(Intent intent)
    {
        // Stays null rather than becoming an empty list when there is no top activity or no
        // intent.
        List activities = null;
        Activity activity = DeviceInfo.getTopActivity();
        if ((activity != null) && (intent != null))
            activities = activity.getPackageManager().queryIntentActivities(intent, 268500992);
        return activities;
    }

    /**
     * Each handled Screen maps to one activity class; an unmatched value is only logged and
     * activityClass stays null.
     */
    public static Intent createIntent(Screen screen)
    {
        Class activityClass = null;
        switch (screen)
        {
        case SOCIAL:
            activityClass = GalveraSocialActivity.class;
            break;
        case SHARING_MODAL:
            activityClass = GalveraSharingModalActivity.class;
            break;
        case VIDEO_PLAYER:
            activityClass = GalveraVideoPlayerActivity.class;
            break;
        case VIDEO_EDITOR:
            activityClass = GalveraVideoEditorActivity.class;
            break;
        case BROWSER:
            activityClass = GalveraBrowserActivity.class;
            break;
        case AUTH:
            activityClass = GalveraAuthActivity.class;
            break;
        case ADD_CONNECTION:
            activityClass = GalveraAddConnectionActivity.class;
            break;
        case TEXT_INPUT:
            activityClass = GalveraTextInputActivity.class;
            break;
        default:
            GalveraLog.error("Unhandled intentType: " + screen);
            break;
        }
        // Returns null when no activity is on top, so callers must check before adding extras.
        Activity activity = DeviceInfo.getTopActivity();
        if (activity != null)
        {
            Intent intent = new Intent(activity.getBaseContext(), activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        }
        return null;
    }

    public static void startActivity(Intent intent)
    {
        DeviceInfo.getTopActivity();
        startActivityWithCallback(intent, null);
    }

    /**
     * With a listener, the activity is started for a result under a new request code that
     * deliverResult can later match; without one, a plain startActivity is used. Launch failures
     * are logged and never thrown to the caller.
     */
    public static void startActivityWithCallback(Intent intent, ActivityResultListener listener)
    {
        Context context = DeviceInfo.getTopActivity();
        // GalveraBaseActivity.onActivityResult forwards results to deliverResult. For any other
        // top activity, the listener is also carried in a result-receiver extra, which
        // GalveraBaseActivity.finish reads and sends to.
        if (!(context instanceof GalveraBaseActivity))
        {
            intent.putExtra("GalveraResultReceiver", new GalveraResultReceiver(new Handler(), listener));
        }
        if (listener != null)
        {
            // The listener is registered before the launch so it is in place when the result comes
            // back.
            nextRequestCode = 1 + nextRequestCode;
            resultCallbacks.put(nextRequestCode, listener);
            try
            {
                if ((context instanceof Activity))
                {
                    ((Activity)context).startActivityForResult(intent, nextRequestCode);
                    return;
                }
                // startActivityForResult needs an Activity; otherwise only a warning is logged and
                // nothing is launched.
                GalveraLog.warning("Context is not an instance of Activity");
                return;
            }
            catch (ActivityNotFoundException e)
            {
                GalveraLog.warning("Could not find activity: " + e.getMessage());
                return;
            }
            catch (Exception e)
            {
                GalveraLog.warning("Error starting activity: " + e.getMessage());
                return;
            }
        }
        try
        {
            // Reached only when there is no listener, so no request code is taken. If no activity
            // is on top, context is null and the resulting exception is logged by the generic
            // catch.
            context.startActivity(intent);
            return;
        }
        catch (ActivityNotFoundException e)
        {
            GalveraLog.warning("Could not find activity: " + e.getMessage());
            return;
        }
        catch (Exception e)
        {
            GalveraLog.warning("Error starting activity: " + e.getMessage());
        }
    }
}
