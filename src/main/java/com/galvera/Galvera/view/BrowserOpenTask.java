/*
 * Launches the in-app browser screen when run on the main thread. It passes the URL, toolbar
 * choice, fullscreen flag, request id, close-button text and optional end_prefix as intent extras,
 * and routes the screen's result to the callback through ActivityHelper.
 */
package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
final class BrowserOpenTask extends OpenTask
{
    private String url = null;
    private boolean showToolbar = true;
    private boolean fullscreen = false;
    private int flags = 0;
    private int id = -1;
    private String cancelText = null;
    private String end_prefix = null;

    public BrowserOpenTask(String url, int id, String cancelText, OpenType openType, boolean showToolbar, boolean fullscreen, String end_prefix, ActivityResultListener callback)
    {
        super(openType, callback);
        this.url = url;
        this.showToolbar = showToolbar;
        this.fullscreen = fullscreen;
        this.id = id;
        this.cancelText = cancelText;
        this.end_prefix = end_prefix;
    }

    @Override
    public final void run()
    {
        super.run();

        // flags stays 0 unless fullscreen is set, when it becomes 32; the value is passed on
        // unchanged in the flags extra.
        if (fullscreen)
        {
            // Fullscreen
            flags = 32;
        }

        Intent intent = ActivityHelper.createIntent(Screen.BROWSER);
        intent.putExtra("url", url);
        intent.putExtra("flags", flags);
        intent.putExtra("show_toolbar", showToolbar);
        intent.putExtra("id", id);
        intent.putExtra("closeButtonText", cancelText);
        // The end_prefix extra is added only when one was given, so the receiving screen sees it
        // absent rather than null.
        if (end_prefix != null)
        {
            intent.putExtra("end_prefix", end_prefix);
        }
        // The requested open type is overwritten, so the browser always starts as a new activity
        // and the default branch below is never reached.
        openType = OpenType.NEW_ACTIVITY;

        if (intent != null)
        {
            switch (openType)
            {
                case NEW_ACTIVITY:
                    ActivityHelper.startActivityWithCallback(intent, callback);
                    break;
                default:
                    GalveraLog.error("Unhandled openType: " + openType);
                    break;
            }
        }
    }

}
