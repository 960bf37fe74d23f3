/*
 * Detaches the referenced view from its parent when run; removeViewSafely posts it to the main
 * thread's queue.
 */
package com.galvera.Galvera.view;

import android.view.View;
import android.view.ViewGroup;

import com.galvera.Galvera.device.GalveraLog;
import java.lang.ref.WeakReference;

/**
 * Holds only a weak reference, so a view collected before running is skipped.
 */
final class RemoveViewRunnable implements java.lang.Runnable {
	private WeakReference viewRef;

	public RemoveViewRunnable(View view) {
		viewRef = null;
		viewRef = new WeakReference(view);
	}

	public final void run() {
		if (viewRef != null && viewRef.get() != null) {
			// A null parent, or a parent that is not a ViewGroup, throws here and is only logged
			// below.
			try {
				((ViewGroup) ((View) viewRef.get()).getParent()).removeView((View) viewRef.get());
			} catch (Exception e) {
				GalveraLog.info("Error while removing view from it's parent: " + e.getMessage());
			}
		}
	}
}
