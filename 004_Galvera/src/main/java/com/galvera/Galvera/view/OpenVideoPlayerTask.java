/*
 * Task that opens the video player with given video data, sent as a JSON string. run puts the
 * string both on the intent and in a result bundle, and turns CURRENT_ACTIVITY into NEW_ACTIVITY.
 * It then either starts the player with the stored callback or, for OLD_OR_NEW_ACTIVITY, finishes
 * the current base activity with result code 50003 and the data.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
final class OpenVideoPlayerTask extends OpenTask
{
    private JSONObject videoData = null;

    public OpenVideoPlayerTask(JSONObject videoData, OpenType openType, ActivityResultListener callback)
    {
        super(openType, callback);
        this.videoData = videoData;
    }

    @Override
    public final void run()
    {
        super.run();
        Intent intent = ActivityHelper.createIntent(Screen.VIDEO_PLAYER);
        // videoData must be non-null; toString serialises it so it can travel as a String extra.
        intent.putExtra("videoData", this.videoData.toString());
        Activity activity = DeviceInfo.getTopActivity();
        Bundle result = new Bundle();
        result.putString("videoData", this.videoData.toString());
        // Same remap as in the editor task: the switch has no CURRENT_ACTIVITY branch.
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
                    ((GalveraBaseActivity)activity).finishWithResult(50003, result);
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
