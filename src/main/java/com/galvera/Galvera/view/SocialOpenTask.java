/*
 * Opens a social web page, the configured base web URL plus path, when run on the main thread. The
 * open type chooses a new activity with the callback, finishing the top GalveraBaseActivity with
 * result code 50001 and a path bundle, or loading the URL into that activity's web container. With
 * no intent or no top activity nothing happens.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;

final class SocialOpenTask extends OpenTask
{
    private String path = null;


    public SocialOpenTask(String path, OpenType openType, ActivityResultListener callback)
    {
        super(openType, callback);
        this.path = path;
    }

    @Override
    public final void run()
    {
        super.run();

        Intent intent = ActivityHelper.createIntent(Screen.SOCIAL);
        // Plain concatenation, so the path is appended exactly as given.
        if (intent != null)
            intent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + path);

        // Activity
        Activity currentActivity = DeviceInfo.getTopActivity();

        // Response data
        Bundle data = new Bundle();
        data.putString("path", path);

        if (intent != null && currentActivity != null)
        {
            switch (this.openType)
            {
                case NEW_ACTIVITY:
                    ActivityHelper.startActivityWithCallback(intent, this.callback);
                    break;
                case OLD_OR_NEW_ACTIVITY:
                    // Falls back to a new activity when the top one is not a GalveraBaseActivity,
                    // the only type whose finishWithResult is used here.
                    if (currentActivity instanceof GalveraBaseActivity)
                    {
                        ((GalveraBaseActivity) currentActivity).finishWithResult(50001, data);
                    }
                    else
                    {
                        ActivityHelper.startActivityWithCallback(intent, this.callback);
                    }
                    break;
                case CURRENT_ACTIVITY:
                    // The URL is read back from the intent, so this branch loads the same address
                    // a new activity would; a missing container does nothing.
                    if (currentActivity != null && currentActivity instanceof GalveraBaseActivity)
                    {
                        NativeOverlayView activityWebView = ((GalveraBaseActivity) currentActivity).getWebContainer();
                        if (activityWebView != null)
                        {
                            activityWebView.loadUrl(intent.getStringExtra("url"));
                        }
                    }
                    else
                    {
                        GalveraLog.error("Could not open in current activity, something in the flow could be broken");
                    }
                    break;
                default:
                    GalveraLog.error("Unhandled openType: " + this.openType);
                    break;
            }
        }
    }

}
