package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
/**
 * Opens the video editor for a session id. CURRENT_ACTIVITY is turned into NEW_ACTIVITY.
 */
final class OpenVideoEditorTask extends OpenTask
{
    private String sessionId = null;

    public OpenVideoEditorTask(String paramString, OpenType paramActivityMode, ActivityResultListener paramActivityResultListener)
    {
        super(paramActivityMode, paramActivityResultListener);
        this.sessionId = paramString;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent localIntent = ActivityHelper.createIntent(Screen.VIDEO_EDITOR);
        localIntent.putExtra("sessionId", this.sessionId);
        Activity localActivity = DeviceInfo.getTopActivity();
        // Set only when the sharing modal is on top. CameraResultCallback reads this flag to
        // return to the modal.
        if ((localActivity != null) && (localIntent != null) && ((localActivity instanceof GalveraSharingModalActivity)))
            localIntent.putExtra("openedFromSharingModal", true);
        Bundle localBundle = new Bundle();
        localBundle.putString("sessionId", this.sessionId);
        if (this.openType == OpenType.CURRENT_ACTIVITY)
            this.openType = OpenType.NEW_ACTIVITY;
        if ((localIntent != null) && (localActivity != null))
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            case OLD_OR_NEW_ACTIVITY:
                // A base activity on top finishes with code 50004 and the session id bundle.
                if ((localActivity instanceof GalveraBaseActivity))
                {
                    ((GalveraBaseActivity)localActivity).finishWithResult(50004, localBundle);
                    return;
                }
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
