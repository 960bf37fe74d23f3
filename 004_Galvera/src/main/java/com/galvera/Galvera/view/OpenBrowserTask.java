/*
 * Task that opens a URL in the browser screen, always as a new activity whatever open type the
 * caller passed. run puts the URL, toolbar visibility and id, close-button text and a flags value
 * on the browser intent, then starts it with the stored callback.
 */
package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
final class OpenBrowserTask extends OpenTask
{
    private String url = null;
    private boolean showToolbar = true;
    private boolean fullScreen = false;
    private int flags = 0;
    private int toolbarId = -1;
    private String closeButtonText = null;

    public OpenBrowserTask(String url, int toolbarId, String closeButtonText, OpenType openType, boolean showToolbar, boolean fullScreen, ActivityResultListener callback)
    {
        super(openType, callback);
        this.url = url;
        this.showToolbar = showToolbar;
        this.fullScreen = fullScreen;
        this.toolbarId = toolbarId;
        this.closeButtonText = closeButtonText;
    }

    @Override
    public final void run()
    {
        super.run();
        // flags is only ever 0 or 32 here; the browser activity receives it as the flags extra.
        if (this.fullScreen)
            this.flags = 32;
        Intent intent = ActivityHelper.createIntent(Screen.BROWSER);
        intent.putExtra("url", this.url);
        intent.putExtra("flags", this.flags);
        intent.putExtra("show_toolbar", this.showToolbar);
        intent.putExtra("id", this.toolbarId);
        intent.putExtra("closeButtonText", this.closeButtonText);
        // Overrides the caller's open type, so only the NEW_ACTIVITY branch below is taken.
        this.openType = OpenType.NEW_ACTIVITY;
        if (intent != null)
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(intent, this.callback);
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
