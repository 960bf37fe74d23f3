package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.ResultListener;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

/**
 * The Class OpenSharingModalTask.
 */
final class OpenSharingModalTask extends OpenViewTask {

    /**
     * Instantiates a new open sharing modal task.
     * 
     * @param socialPath
     *            the sharing url path
     * @param openType
     *            the open type
     * @param resultListener
     *            the result listener
     * @param flags
     *            the flags
     */
    public OpenSharingModalTask(final String socialPath, final OpenType openType, final ResultListener resultListener, final int flags) {
        super(openType, resultListener);
        sharingUrlPath = socialPath;
        sharingFlags = flags;
    }

    /**
     * The path and flags are static, so the most recently built task overwrites them for every
     * task still waiting to run.
     */
    private static String sharingUrlPath = null;

    private static int sharingFlags = 0;

    @Override
    public final void run() {
        super.run();

        final Intent i = ActivityLauncher.createActivityIntent(IntentType.SHARING_MODAL);
        // The URL is the base web URL with the path appended directly, so the path must carry its
        // own leading separator.
        i.putExtra("url", ClientIdHolder.getValue("kGalveraBaseWebUrlKey") + sharingUrlPath);
        i.putExtra("flags", sharingFlags);

        final Activity activity = ActivityHolder.getCurrentActivity();
        // When the video editor was opened from the sharing modal, the open type becomes
        // OLD_OR_NEW_ACTIVITY, so returning reuses the current Galvera activity instead of
        // stacking a new modal.
        if (activity instanceof GalveraVideoEditorActivity && activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null
                && activity.getIntent().getExtras().getBoolean("openedFromSharingModal")) {
            openType = OpenType.OLD_OR_NEW_ACTIVITY;
        }

        final Bundle extras = new Bundle();
        extras.putString("path", sharingUrlPath);

        if (i != null && activity != null) {
            switch (openType) {
            case NEW_ACTIVITY:
                ActivityLauncher.launchWithCallback(i, resultListener);
                break;
            case CURRENT_ACTIVITY:
                if (activity != null && activity instanceof GalveraBaseActivity) {
                    final GalveraView galveraView = ((GalveraBaseActivity) activity).getGalveraView();
                    if (galveraView != null) {
                        galveraView.openUrl(i.getStringExtra("url"));
                    }
                } else {
                    GalveraLog.info("Could not open in current activity, something in the flow could be broken");
                }
                break;
            case OLD_OR_NEW_ACTIVITY:
                if (!(activity instanceof GalveraBaseActivity)) {
                    ActivityLauncher.launchWithCallback(i, resultListener);
                } else {
                    ((GalveraBaseActivity) activity).openView(50002, extras);
                }
                break;
            default:
                GalveraLog.info("Unhandled openType: " + openType);
            }
        }
    }
}
