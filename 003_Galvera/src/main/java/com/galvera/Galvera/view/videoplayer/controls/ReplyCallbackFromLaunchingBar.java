package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Result listener for launches from ActivityLaunchingBar. The result is received and ignored.
 */
final class ReplyCallbackFromLaunchingBar implements ActivityResultListener {
	final ActivityLaunchingBar bar;

	ReplyCallbackFromLaunchingBar(ActivityLaunchingBar bar) {
		this.bar = bar;
	}

	public final void onResult(int resultCode, Intent intent, Bundle payload) {
	}
}
