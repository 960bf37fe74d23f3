/*
 * Task that opens the social screen at the configured base web URL plus a path, or hands the path
 * back through the current screen. It follows the same open-type switch as the other OpenTask
 * subclasses. It either starts a new social activity with the stored callback, finishes the
 * current base activity with result code 50001 and a bundle holding the path, or loads the URL
 * into the current web container.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
final class ImageResultCallback extends OpenTask
{
    private String url = null;

    public ImageResultCallback(String path, OpenType openType, ActivityResultListener callback)
    {
        super(openType, callback);
        this.url = path;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent intent = ActivityHelper.createIntent(Screen.SOCIAL);
        if (intent != null)
            intent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + url);
        Activity activity = DeviceInfo.getTopActivity();
        Bundle result = new Bundle();
        result.putString("path", url);
        // Each branch needs the intent, for its url or to start it, and the top activity; if
        // either is missing, run does nothing.
        if ((intent != null) && (activity != null))
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(intent, this.callback);
                return;
            case OLD_OR_NEW_ACTIVITY:
                if ((activity instanceof GalveraBaseActivity))
                {
                    ((GalveraBaseActivity)activity).finishWithResult(50001, result);
                    return;
                }
                ActivityHelper.startActivityWithCallback(intent, this.callback);
                return;
            case CURRENT_ACTIVITY:
                if ((activity != null) && ((activity instanceof GalveraBaseActivity)))
                {
                    NativeOverlayView container = ((GalveraBaseActivity)activity).getWebContainer();
                    if (container != null)
                    {
                        container.loadUrl(intent.getStringExtra("url"));
                    }
                    return;
                }
                // Reached when the top activity is not a base activity and so has no web
                // container.
                GalveraLog.error("Could not open in current activity, something in the flow could be broken");
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
