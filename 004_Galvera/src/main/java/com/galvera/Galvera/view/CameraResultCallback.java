/*
 * Task that shows the sharing modal for a file path, or hands that path back to an earlier screen.
 * run builds a sharing-modal intent whose url extra is the configured base web URL plus the path,
 * together with a result bundle holding the raw path. The open type then chooses one of three
 * paths: start a new activity with the stored callback, finish the current base activity with
 * result code 50002, or load the URL into the current web container.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

final class CameraResultCallback extends OpenTask
{
    private int flags = 0;
    private String url = null;

    public CameraResultCallback(String path, OpenType openType, ActivityResultListener callback, int flags)
    {
        super(openType, callback);
        this.url = path;
        this.flags = flags;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent intent = ActivityHelper.createIntent(Screen.SHARING_MODAL);
        if (intent != null)
        {
            // Plain string concatenation, so the path must supply any separator the base URL
            // lacks.
            intent.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + url);
            intent.putExtra("flags", flags);
        }
        Activity activity = DeviceInfo.getTopActivity();
        // the editor was opened from the sharing modal, so go back to it
        if ((activity instanceof GalveraVideoEditorActivity) && (activity != null) && (activity.getIntent() != null) && (activity.getIntent().getExtras() != null) && (activity.getIntent().getExtras().getBoolean("openedFromSharingModal")))
            this.openType = OpenType.OLD_OR_NEW_ACTIVITY;
        // Used only by the OLD_OR_NEW_ACTIVITY branch, where the finishing activity passes the
        // path back to the screen that started it.
        Bundle result = new Bundle();
        result.putString("path", url);
        // Every branch needs both the intent and the top activity; if either is missing, run does
        // nothing.
        if ((intent != null) && (activity != null))
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(intent, this.callback);
                return;
            case OLD_OR_NEW_ACTIVITY:
                // Finishing a base activity returns the result to the screen beneath it. Any other
                // activity cannot do that, so a new modal is started instead.
                if ((activity instanceof GalveraBaseActivity))
                {
                    ((GalveraBaseActivity)activity).finishWithResult(50002, result);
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
                        // Reuses the url extra built above, so this path opens the same address a
                        // new modal would.
                        container.loadUrl(intent.getStringExtra("url"));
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
