/*
 * Opens the video player when run on the main thread, passing the video JSON as a string both in
 * the intent and in the result bundle. It either starts a new activity or finishes the top
 * GalveraBaseActivity with result code 50003 and that bundle.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.DeviceInfo;

import org.json.JSONObject;

final class VideoPlayerOpenTask extends OpenTask
{
    private JSONObject videoData = null;

    public VideoPlayerOpenTask(JSONObject videoData, OpenType openType, ActivityResultListener callback)
    {
        super(openType, callback);
        this.videoData = videoData;
    }

    @Override
    public final void run()
    {
        super.run();

        Intent intent = ActivityHelper.createIntent(Screen.VIDEO_PLAYER);
        // Sent as its toString text, since the extra holds a string, not the JSONObject.
        intent.putExtra("videoData", this.videoData.toString());

        Activity currentActivity = DeviceInfo.getTopActivity();

        Bundle data = new Bundle();
        data.putString("videoData", this.videoData.toString());

        // CURRENT_ACTIVITY has no branch below, so it becomes NEW_ACTIVITY rather than reaching
        // the error log.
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
                    // Top activities that are not GalveraBaseActivity get a new player instead.
                    if (currentActivity instanceof GalveraBaseActivity)
                    {
                        ((GalveraBaseActivity) currentActivity).finishWithResult(50003, data);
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
