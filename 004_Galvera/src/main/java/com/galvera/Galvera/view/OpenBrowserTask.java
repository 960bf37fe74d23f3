package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.device.GalveraLog;
/**
 * Opens the browser screen with extras for the url, toolbar, full-screen flag and close-button
 * text.
 */
final class OpenBrowserTask extends OpenTask
{
    private String url = null;
    private boolean showToolbar = true;
    private boolean fullScreen = false;
    private int flags = 0;
    private int toolbarId = -1;
    private String closeButtonText = null;

    public OpenBrowserTask(String paramString1, int paramInt, String paramString2, OpenType paramActivityMode, boolean paramBoolean1, boolean paramBoolean2, ActivityResultListener paramActivityResultListener)
    {
        super(paramActivityMode, paramActivityResultListener);
        this.url = paramString1;
        this.showToolbar = paramBoolean1;
        this.fullScreen = paramBoolean2;
        this.toolbarId = paramInt;
        this.closeButtonText = paramString2;
    }

    @Override
    public final void run()
    {
        super.run();
        // Full screen sets the flags extra to 32. Otherwise it stays 0.
        if (this.fullScreen)
            this.flags = 32;
        Intent localIntent = ActivityHelper.createIntent(Screen.BROWSER);
        localIntent.putExtra("url", this.url);
        localIntent.putExtra("flags", this.flags);
        localIntent.putExtra("show_toolbar", this.showToolbar);
        localIntent.putExtra("id", this.toolbarId);
        localIntent.putExtra("closeButtonText", this.closeButtonText);
        // Whatever mode was passed in, the browser always opens as a new activity.
        this.openType = OpenType.NEW_ACTIVITY;
        if (localIntent != null)
        {
            switch (this.openType)
            {
            case NEW_ACTIVITY:
                ActivityHelper.startActivityWithCallback(localIntent, this.callback);
                return;
            default:
                GalveraLog.error("Unhandled openType: " + this.openType);
                break;
            }
        }
    }
}
