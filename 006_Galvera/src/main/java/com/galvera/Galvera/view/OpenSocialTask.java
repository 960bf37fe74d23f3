/*
 * Opens the social web screen at the configured base web URL plus a stored path. The open type
 * picks one of three actions: start a new activity with the callback, load the URL into the
 * current Galvera activity's web container, or finish the current Galvera activity with a result
 * bundle holding the path. The constructor only stores the path and open type; run does the work
 * after the superclass's run. Nothing opens when there is no intent or no current activity.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
final class OpenSocialTask extends OpenTask {

    /**
     * Instantiates a new open social task.
     * 
     * @param socialPath
     *            the social url path
     * @param openType
     *            the open type
     * @param resultListener
     *            the result listener
     */
    public OpenSocialTask(final String socialPath, final OpenType openType, final ActivityResultListener resultListener) {
        super(openType, resultListener);
        // Only the path is stored here; the base URL is read from Config at run time.
        socialUrlPath = socialPath;
    }

    /**
     * The path belongs to this task and is used when it runs.
     */
    private String socialUrlPath = null;

    @Override
    public final void run() {
        super.run();

        final Intent i = ActivityHelper.createIntent(Screen.SOCIAL);
        // With no current activity the intent is null and nothing opens.
        if (i != null)
            i.putExtra("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + socialUrlPath);

        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        // The extras hold just the path, not the full URL. They are used only when an
        // OLD_OR_NEW_ACTIVITY open finishes a Galvera activity.
        final Bundle extras = new Bundle();
        extras.putString("path", socialUrlPath);

        if (i != null && activity != null) {
            switch (openType) {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(i, callback);
                break;
            case CURRENT_ACTIVITY:
                // No new activity starts here and the callback is not used. The URL loads into the
                // existing web container only if the activity provides one.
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
                // A non-Galvera current activity gets a new social activity. A Galvera one is
                // finished with 50001 and the path extras instead of stacking another activity.
                if (!(activity instanceof GalveraBaseActivity)) {
                    ActivityHelper.startActivityWithCallback(i, callback);
                } else {
                    ((GalveraBaseActivity) activity).finishWithResult(50001, extras);
                }
                break;
            default:
                // Any other open type only logs, and nothing is opened.
                GalveraLog.info("Unhandled openType: " + openType);
            }
        }
    }
}
