package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

/**
 * Opens the sharing modal at a path under the base web url, or hands the path back to the base
 * activity on top.
 */
final class CameraResultCallback extends OpenTask
{
    private int flags = 0;
    private String url = null;

    public CameraResultCallback(String paramString, OpenType paramActivityMode, ActivityResultListener paramActivityResultListener, int paramInt)
    {
        super(paramActivityMode, paramActivityResultListener);
        url = paramString;
        flags = paramInt;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent localIntent = ActivityHelper.createIntent(Screen.SHARING_MODAL);
        // The intent gets the base web url plus the path, while the result bundle gets only the
        // path.
        if (localIntent != null)
        {
            localIntent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + url);
            localIntent.putExtra("flags", flags);
        }
        Activity localActivity = DeviceInfo.getTopActivity();
        // the editor was opened from the sharing modal, so go back to it
        if ((localActivity instanceof GalveraVideoEditorActivity) && (localActivity != null) && (localActivity.getIntent() != null) && (localActivity.getIntent().getExtras() != null) && (localActivity.getIntent().getExtras().getBoolean("openedFromSharingModal")))
            this.openType = OpenType.OLD_OR_NEW_ACTIVITY;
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
            // A base activity on top finishes with code 50002 and the path bundle. Any other top
            // activity starts the modal again.
            case OLD_OR_NEW_ACTIVITY:
                if ((localActivity instanceof GalveraBaseActivity))
                {
                    ((GalveraBaseActivity)localActivity).finishWithResult(50002, localBundle);
                    return;
                }
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            // Loads the full url into the top activity's web container instead of starting
            // anything. A missing container means nothing happens.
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
