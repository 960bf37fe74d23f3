package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
/**
 * Opens the social screen at a path under the base web url, or hands the path back to the base
 * activity on top.
 */
final class ImageResultCallback extends OpenTask
{
    private String url = null;

    public ImageResultCallback(String paramString, OpenType paramActivityMode, ActivityResultListener paramActivityResultListener)
    {
        super(paramActivityMode, paramActivityResultListener);
        url = paramString;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent localIntent = ActivityHelper.createIntent(Screen.SOCIAL);
        if (localIntent != null)
            localIntent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + url);
        Activity localActivity = DeviceInfo.getTopActivity();
        Bundle localBundle = new Bundle();
        localBundle.putString("path", url);
        // Nothing opens unless both an intent and a top activity exist.
        if ((localIntent != null) && (localActivity != null))
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            // A base activity on top finishes with code 50001 and the path bundle. Any other top
            // activity starts the social screen.
            case OLD_OR_NEW_ACTIVITY:
                if ((localActivity instanceof GalveraBaseActivity))
                {
                    ((GalveraBaseActivity)localActivity).finishWithResult(50001, localBundle);
                    return;
                }
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            // Loads the full url into the top activity's web container. If it has none, nothing
            // happens.
            case CURRENT_ACTIVITY:
                if ((localActivity != null) && ((localActivity instanceof GalveraBaseActivity)))
                {
                    NativeOverlayView localNativeOverlayView = ((GalveraBaseActivity)localActivity).getWebContainer();
                    if (localNativeOverlayView != null)
                    {
                        String str = localIntent.getStringExtra("url");
                        localNativeOverlayView.loadUrl(str);
                    }
                    return;
                }
                GalveraLog.error("Could not open in current activity, something in the flow could be broken");
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
