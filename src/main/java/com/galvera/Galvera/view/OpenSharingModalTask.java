package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

/**
 * The Class OpenSharingModalTask.
 */
final class OpenSharingModalTask extends OpenTask {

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
    public OpenSharingModalTask(final String socialPath, final OpenType openType, final ActivityResultListener resultListener, final int flags) {
        super(openType, resultListener);
        sharingUrlPath = socialPath;
        sharingFlags = flags;
    }

    /**
     * The path and flags belong to this task and are used when it runs.
     */
    private String sharingUrlPath = null;

    private int sharingFlags = 0;

    @Override
    public final void run() {
        super.run();

        final Intent i = ActivityHelper.createIntent(Screen.SHARING_MODAL);
        // The URL is the base web URL with the path appended directly, so the path must carry its
        // own leading separator.
        i.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + sharingUrlPath);
        i.putExtra("flags", sharingFlags);

        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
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
                ActivityHelper.startActivityWithCallback(i, callback);
                break;
            case CURRENT_ACTIVITY:
                if (activity != null && activity instanceof GalveraBaseActivity) {
                    final NativeOverlayView galveraView = ((GalveraBaseActivity) activity).getWebContainer();
                    if (galveraView != null) {
                        galveraView.loadUrl(i.getStringExtra("url"));
                    }
                } else {
                    GalveraLog.info("Could not open in current activity, something in the flow could be broken");
                }
                break;
            case OLD_OR_NEW_ACTIVITY:
                if (!(activity instanceof GalveraBaseActivity)) {
                    ActivityHelper.startActivityWithCallback(i, callback);
                } else {
                    ((GalveraBaseActivity) activity).finishWithResult(50002, extras);
                }
                break;
            default:
                GalveraLog.info("Unhandled openType: " + openType);
            }
        }
    }
}
