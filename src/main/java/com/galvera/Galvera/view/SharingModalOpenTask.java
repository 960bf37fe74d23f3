/*
 * Shows the sharing modal when run on the main thread. It builds an intent whose url is the
 * configured base web URL plus path, with a flags extra carrying the caller's flags. The open type
 * picks a new activity, finishing the top GalveraBaseActivity with result code 50002 and a path
 * bundle, or loading the URL into that activity's web container. Nothing happens if the intent or
 * the top activity is missing.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

final class SharingModalOpenTask extends OpenTask
{
    private String path = null;
    private int flags = 0;

    public SharingModalOpenTask(String path, OpenType openType, ActivityResultListener callback, int flags)
    {
        super(openType, callback);

        this.path = path;
        this.flags = flags;
    }

    @Override
    public final void run()
    {
        super.run();

        Intent intent = ActivityHelper.createIntent(Screen.SHARING_MODAL);
        if (intent != null)
        {
            // Example: path /sharing_modal?edit=false yields the base URL with that path appended.
            intent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + path);
            intent.putExtra("flags", flags);
        }

        Activity currentActivity = DeviceInfo.getTopActivity();

        // An editor opened over the sharing modal carries openedFromSharingModal, set by
        // VideoEditorOpenTask. Reopening the modal from it becomes OLD_OR_NEW_ACTIVITY, so a
        // GalveraBaseActivity finishes back with 50002 rather than a new modal being started.
        if (currentActivity instanceof GalveraVideoEditorActivity && currentActivity != null)
        {
            if (currentActivity.getIntent() != null && currentActivity.getIntent().getExtras() != null)
            {
                if (currentActivity.getIntent().getExtras().getBoolean("openedFromSharingModal"))
                {
                    this.openType = OpenType.OLD_OR_NEW_ACTIVITY;
                }
            }
        }

        // Sent only on the finish path, as the result data alongside 50002.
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
                    // When the top activity is not a GalveraBaseActivity there is nothing to
                    // finish, so a new activity starts.
                    if (currentActivity instanceof GalveraBaseActivity)
                    {
                        ((GalveraBaseActivity) currentActivity).finishWithResult(50002, data);
                    }
                    else
                    {
                        ActivityHelper.startActivityWithCallback(intent, this.callback);
                    }
                    break;
                case CURRENT_ACTIVITY:
                    // Reuses the existing container and ignores the flags extra; a missing
                    // container does nothing.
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
