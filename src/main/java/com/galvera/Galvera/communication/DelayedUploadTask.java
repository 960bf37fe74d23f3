/*
 * Timer task that, when due, posts a SettingsRetryTask for the same SettingsLoadCallback to the
 * main thread, because Timer runs its tasks on its own thread.
 */
package com.galvera.Galvera.communication;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class DelayedUploadTask extends TimerTask {
	final SettingsLoadCallback owner;

    DelayedUploadTask(SettingsLoadCallback handler) {
        this.owner = handler;
    }

    @Override
    public final void run() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SettingsRetryTask(this.owner));
    }
}
