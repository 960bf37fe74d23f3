/*
 * Opens the video editor for a session when run on the main thread. It either starts a new
 * activity or finishes the top GalveraBaseActivity with result code 50004 and the sessionId. When
 * launched over GalveraSharingModalActivity, it tags the intent with openedFromSharingModal, which
 * SharingModalOpenTask checks later.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.DeviceInfo;

final class VideoEditorOpenTask extends OpenTask
{
    private String sessionId = null;

    public VideoEditorOpenTask(String sessionId, OpenType openType, ActivityResultListener callback)
    {
        super(openType, callback);

        this.sessionId = sessionId;
    }

    @Override
    public final void run()
    {
        super.run();

        Intent intent = ActivityHelper.createIntent(Screen.VIDEO_EDITOR);
        intent.putExtra("sessionId", this.sessionId);

        Activity currentActivity = DeviceInfo.getTopActivity();
        if (currentActivity != null && intent != null)
        {
            if (currentActivity instanceof GalveraSharingModalActivity)
            {
                intent.putExtra("openedFromSharingModal", true);
            }
        }

        Bundle data = new Bundle();
        data.putString("sessionId", this.sessionId);

        // The switch has no current-activity case, so CURRENT_ACTIVITY is mapped to NEW_ACTIVITY;
        // without this it would reach the error branch.
        if (this.openType == OpenType.CURRENT_ACTIVITY)
        {
            this.openType = OpenType.NEW_ACTIVITY;
        }

        if (intent != null && currentActivity != null)
        {
            switch (this.openType)
            {
                case NEW_ACTIVITY:
                    ActivityHelper.startActivityWithCallback(intent, this.callback);
                    break;
                case OLD_OR_NEW_ACTIVITY:
                    // Only a GalveraBaseActivity is finished with a result here; other top
                    // activities get a new editor instead.
                    if (currentActivity instanceof GalveraBaseActivity)
                    {
                        ((GalveraBaseActivity) currentActivity).finishWithResult(50004, data);
                    }
                    else
                    {
                        ActivityHelper.startActivityWithCallback(intent, this.callback);
                    }
                    break;
                default:
                    GalveraLog.error("Unhandled openType: " + this.openType);
                    break;
            }
        }
    }

}
