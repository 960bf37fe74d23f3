/*
 * A timer task that carries a top bar item, a label text and the target view, and hands them to
 * the main thread when the timer fires.
 */
package com.galvera.Galvera.view;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class DelayedTextUpdateTask extends TimerTask {
	final TopBarItem buttonType;
	final TopBarView  overlay;
	final String      text;

	DelayedTextUpdateTask(TopBarView overlay, TopBarItem buttonType, String text) {
		this.overlay = overlay;
		this.buttonType = buttonType;
		this.text = text;
	}

	@Override
	public void run() {
		// Timer tasks run off the UI thread, so the view update is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new TextUpdateRunnable(this));
	}
}
