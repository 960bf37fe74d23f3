/*
 * Opens the video editor for a session id, carried both in the launch intent and in a bundle. If
 * the current activity is the sharing modal, the intent is flagged so that OpenSharingModalTask
 * can later reuse that activity. CURRENT_ACTIVITY is treated as NEW_ACTIVITY. OLD_OR_NEW_ACTIVITY
 * asks a current Galvera activity to open the view with 50004, and otherwise launches a new
 * activity.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.ResultListener;
import com.galvera.Galvera.device.GalveraLog;
final class OpenVideoEditorTask extends OpenViewTask {

    /**
     * Instantiates a new open video editor task.
     * 
     * @param sessionId
     *            the session id
     * @param openType
     *            the open type
     * @param resultListener
     *            the result listener
     */
    public OpenVideoEditorTask(final String sessionId, final OpenType openType, final ResultListener resultListener) {
        super(openType, resultListener);
        this.sessionId = sessionId;
    }

    /**
     * The session to edit, passed through as the "sessionId" extra.
     */
    private String sessionId = null;

    @Override
    public final void run() {
        super.run();

        final Intent i = ActivityLauncher.createActivityIntent(IntentType.VIDEO_EDITOR);
        i.putExtra("sessionId", sessionId);

        final Activity activity = ActivityHolder.getCurrentActivity();
        // This flag is read by OpenSharingModalTask, which switches to OLD_OR_NEW_ACTIVITY when
        // the editor was opened from the sharing modal.
        if (activity != null && i != null && activity instanceof GalveraSharingModalActivity) {
            i.putExtra("openedFromSharingModal", true);
        }

        final Bundle extras = new Bundle();
        extras.putString("sessionId", sessionId);

        // The editor has no in-place variant, so CURRENT_ACTIVITY is rewritten for this task and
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
                // A non-Galvera current activity launches the editor with the result listener. A
                // Galvera activity opens it via openView with 50004 and the session id extras.
                if (!(activity instanceof GalveraBaseActivity)) {
                    ActivityLauncher.launchWithCallback(i, resultListener);
                } else {
                    ((GalveraBaseActivity) activity).openView(50004, extras);
                }
                break;
            default:
                GalveraLog.info("Unhandled openType: " + openType);
            }
        }
    }
}
