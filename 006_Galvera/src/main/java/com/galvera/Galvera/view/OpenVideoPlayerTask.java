/*
 * Opens the video player for a JSON description of the video. CURRENT_ACTIVITY is treated as
 * NEW_ACTIVITY. OLD_OR_NEW_ACTIVITY asks a current Galvera activity to open the view with 50003
 * and the video data, and otherwise launches a new player activity with the result listener.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.ResultListener;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class OpenVideoPlayerTask extends OpenViewTask {

    /**
     * Instantiates a new open video player task.
     * 
     * @param json
     *            the video data
     * @param openType
     *            the open type
     * @param resultListener
     *            the result listener
     */
    public OpenVideoPlayerTask(final JSONObject json, final OpenType openType, final ResultListener resultListener) {
        super(openType, resultListener);
        videoData = json;
    }

    /**
     * The video description, sent on only as its JSON string.
     */
    private JSONObject videoData = null;

    @Override
    public final void run() {
        super.run();

        final Intent i = ActivityLauncher.createActivityIntent(IntentType.VIDEO_PLAYER);
        // The JSON is passed as a string in both the intent and the extras bundle, so the
        // receiving side must parse it back.
        i.putExtra("videoData", videoData.toString());

        final Activity activity = ActivityHolder.getCurrentActivity();
        final Bundle extras = new Bundle();
        extras.putString("videoData", videoData.toString());

        // The player has no in-place variant, so CURRENT_ACTIVITY is rewritten for this task and
        // launches a new activity.
        if (openType == OpenType.CURRENT_ACTIVITY) {
            openType = OpenType.NEW_ACTIVITY;
        }

        if (i != null && activity != null) {
            switch (openType) {
            case NEW_ACTIVITY:
                ActivityLauncher.launchWithCallback(i, resultListener);
                break;
            case OLD_OR_NEW_ACTIVITY:
                // Outside a Galvera activity a new player activity starts. Inside one, openView
                // receives 50003 and the video data extras instead.
                if (!(activity instanceof GalveraBaseActivity)) {
                    ActivityLauncher.launchWithCallback(i, resultListener);
                } else {
                    ((GalveraBaseActivity) activity).openView(50003, extras);
                }
                break;
            default:
                GalveraLog.info("Unhandled openType: " + openType);
            }
        }
    }
}
