package com.galvera.Galvera.view.auth;

import android.os.Bundle;

import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.TopBarListener;

/**
 * Top bar of the sign-in and add-connection pages: the close button and the "close" action end
 * the activity with result 0 (cancelled). Drags and the menu do nothing here.
 */
final class AuthTopBarListener implements TopBarListener {
	final GalveraBaseActivity activity;

	AuthTopBarListener(GalveraBaseActivity activity) {
		this.activity = activity;
	}

	public final void onDrag(float translation) {
	}

	public final void onDragEnd(float translation) {
	}

	public final void onMenuTap() {
	}

	public final void onPressStart() {
	}

	public final void onActionSelected(String id) {
		if ("close".equals(id)) {
			this.activity.finishWithResult(0, new Bundle());
		}
	}

	public final void onCloseRequested() {
		this.activity.finishWithResult(0, new Bundle());
	}

	public final void onShareRequested() {
	}
}
