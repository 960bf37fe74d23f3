/*
 * Runs on the confirmation Timer's background thread and only posts a ConfirmCloseRunnable to the
 * main looper. It carries the top bar and the center mode and label text saved before the
 * confirmation replaced them.
 */
package com.galvera.Galvera.view;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class ConfirmCloseTimerTask extends TimerTask {
    final AuthTopBar owner;
    final AuthTopBar.ComponentState previousState;
    final String previousText;
    
    ConfirmCloseTimerTask(AuthTopBar owner, AuthTopBar.ComponentState previousState, String previousText) {
        this.owner = owner;
        this.previousState = previousState;
        this.previousText = previousText;
    }
    
    @Override
    public void run() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new ConfirmCloseRunnable(this));
    }
}
