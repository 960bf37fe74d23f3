package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Result listener for the views that BottomBarControl opens. The result is received and ignored.
 */
final class ReplyCallbackFromLaunchingBar implements ActivityResultListener {
	final BottomBarControl bar;

	ReplyCallbackFromLaunchingBar(BottomBarControl bar) {
		this.bar = bar;
	}

	public final void onActivityResult(int resultCode, Intent intent, Bundle payload) {
	}
}
