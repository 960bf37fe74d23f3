/*
 * Task that opens the video editor for a session id. When launched from the sharing modal, run
 * marks the intent so the editor can later return there, and it turns CURRENT_ACTIVITY into
 * NEW_ACTIVITY. It then either starts the editor with the stored callback or, for
 * OLD_OR_NEW_ACTIVITY, finishes the current base activity with result code 50004 and the session
 * id.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
final class OpenVideoEditorTask extends OpenTask
{
    private String sessionId = null;

    public OpenVideoEditorTask(String sessionId, OpenType openType, ActivityResultListener callback)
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
        Activity activity = DeviceInfo.getTopActivity();
        // CameraResultCallback checks this extra when the editor is on top. It then finishes the
        // editor with its result instead of opening another modal.
        if ((activity != null) && (intent != null) && ((activity instanceof GalveraSharingModalActivity)))
            intent.putExtra("openedFromSharingModal", true);
        Bundle result = new Bundle();
        result.putString("sessionId", this.sessionId);
        // The switch has no in-place branch, so without this remap CURRENT_ACTIVITY would only be
        // logged.
        if (this.openType == OpenType.CURRENT_ACTIVITY)
            this.openType = OpenType.NEW_ACTIVITY;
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
                    ((GalveraBaseActivity)activity).finishWithResult(50004, result);
                    return;
                }
                ActivityHelper.startActivityWithCallback(intent, this.callback);
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
