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

/**
 * Starts screens from the top activity and routes activity results to callbacks by request code.
 */
public final class ActivityHelper
{
    /**
     * Request codes start at 1 and grow by one for each start with a callback. They are not reused
     * until the int wraps.
     */
    private static int nextRequestCode = 0;
    private static SparseArray resultCallbacks = new SparseArray();

    public static boolean deliverResult(int paramInt1, int paramInt2, Intent paramIntent, Bundle paramBundle)
    {
        // Each callback fires at most once, because it is removed before it runs. An unknown code
        // returns false.
        ActivityResultListener localActivityResultListener = (ActivityResultListener)resultCallbacks.get(paramInt1);
        if (localActivityResultListener == null)
            return false;
        resultCallbacks.remove(paramInt1);
        localActivityResultListener.onActivityResult(paramInt2, paramIntent, paramBundle);
        return true;
    }

    public static boolean isSharingModalOpen()
    {
        boolean bool = false;
        Activity localActivity = DeviceInfo.getTopActivity();
        // Only a sharing modal that is on top and not finishing counts.
        if ((localActivity != null) && ((localActivity instanceof GalveraSharingModalActivity)) && (!localActivity.isFinishing()))
            bool = true;
        return bool;
    }

    public static boolean isSocialActivityOpen()
    {
        boolean bool = false;
        Activity localActivity = DeviceInfo.getTopActivity();
        if ((localActivity != null) && ((localActivity instanceof GalveraSocialActivity)) && (!localActivity.isFinishing()))
            bool = true;
        return bool;
    }

    public static boolean launchApp(String paramString)
    {
        boolean bool;
        // Needs the package installed, a top activity and a launch intent. The start is posted to
        // the UI thread, so true means the start is scheduled, not done.
        if (DeviceUtils.isPackageInstalled(paramString))
        {
            Activity localActivity = DeviceInfo.getTopActivity();
            if (localActivity != null)
            {
                Intent localIntent = localActivity.getPackageManager().getLaunchIntentForPackage(paramString);
                if (localIntent != null)
                {
                    localActivity.runOnUiThread(new StartActivityRunnable(localActivity, localIntent));
                    bool = true;
                    return bool;
                }
            }
        }
        bool = false;
        return bool;
    }

    public static List queryActivities(Intent paramIntent)
    {
        List localObject = null;
        Activity localActivity = DeviceInfo.getTopActivity();
        // Returns null when there is no top activity or no intent.
        if ((localActivity != null) && (paramIntent != null))
            localObject = localActivity.getPackageManager().queryIntentActivities(paramIntent, 268500992);
        return localObject;
    }

    public static Intent createIntent(Screen paramScreen)
    {
        Class localClass = null;
        switch (paramScreen)
        {
        case SOCIAL:
            localClass = GalveraSocialActivity.class;
            break;
        case SHARING_MODAL:
            localClass = GalveraSharingModalActivity.class;
            break;
        case VIDEO_PLAYER:
            localClass = GalveraVideoPlayerActivity.class;
            break;
        case VIDEO_EDITOR:
            localClass = GalveraVideoEditorActivity.class;
            break;
        case BROWSER:
            localClass = GalveraBrowserActivity.class;
            break;
        case AUTH:
            localClass = GalveraAuthActivity.class;
            break;
        case ADD_CONNECTION:
            localClass = GalveraAddConnectionActivity.class;
            break;
        case TEXT_INPUT:
            localClass = GalveraTextInputActivity.class;
            break;
        default:
            GalveraLog.error("Unhandled intentType: " + paramScreen);
            break;
        }
        Activity localActivity = DeviceInfo.getTopActivity();
        // Returns null when there is no top activity.
        if (localActivity != null)
        {
            Intent localIntent = new Intent(localActivity.getBaseContext(), localClass);
            // Intent.FLAG_ACTIVITY_NO_ANIMATION
            localIntent.addFlags(65536);
            return localIntent;
        }
        return null;
    }

    public static void startActivity(Intent paramIntent)
    {
        DeviceInfo.getTopActivity();
        startActivityWithCallback(paramIntent, null);
    }

    public static void startActivityWithCallback(Intent paramIntent, ActivityResultListener paramActivityResultListener)
    {
        Context localContext = DeviceInfo.getTopActivity();
        // A base activity reports back through onActivityResult. Any other starter gets a result
        // receiver whose Handler binds to the calling thread's looper, so this thread must have
        // one.
        if (!(localContext instanceof GalveraBaseActivity))
        {
            Handler localHandler = new Handler();
            paramIntent.putExtra("GalveraResultReceiver", new GalveraResultReceiver(localHandler, paramActivityResultListener));
        }
        if (paramActivityResultListener != null)
        {
            nextRequestCode = 1 + nextRequestCode;
            resultCallbacks.put(nextRequestCode, paramActivityResultListener);
            try
            {
                // A context that is not an Activity cannot start for a result, so only a warning
                // is logged.
                if ((localContext instanceof Activity))
                {
                    ((Activity)localContext).startActivityForResult(paramIntent, nextRequestCode);
                    return;
                }
                GalveraLog.warning("Context is not an instance of Activity");
                return;
            }
            catch (ActivityNotFoundException localActivityNotFoundException2)
            {
                GalveraLog.warning("Could not find activity: " + localActivityNotFoundException2.getMessage());
                return;
            }
            catch (Exception localException2)
            {
                GalveraLog.warning("Error starting activity: " + localException2.getMessage());
                return;
            }
        }
        // Without a callback, a plain startActivity is used and no request code is taken. A null
        // top activity ends in the generic warning.
        try
        {
            localContext.startActivity(paramIntent);
            return;
        }
        catch (ActivityNotFoundException localActivityNotFoundException1)
        {
            GalveraLog.warning("Could not find activity: " + localActivityNotFoundException1.getMessage());
            return;
        }
        catch (Exception localException1)
        {
            GalveraLog.warning("Error starting activity: " + localException1.getMessage());
        }
    }
}
