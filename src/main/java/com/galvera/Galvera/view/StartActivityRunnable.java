package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from the given activity on the UI thread.
 */
final class StartActivityRunnable implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    StartActivityRunnable(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run()
    {
        this.activity.startActivity(this.intent);
    }
}
