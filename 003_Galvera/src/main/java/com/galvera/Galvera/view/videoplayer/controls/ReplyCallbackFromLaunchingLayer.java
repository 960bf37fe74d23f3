package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Result listener for launches from ActivityLaunchingLayer. The result is received and ignored.
 */
final class ReplyCallbackFromLaunchingLayer implements ActivityResultListener {
	final ActivityLaunchingLayer layer;

	ReplyCallbackFromLaunchingLayer(ActivityLaunchingLayer layer) {
		this.layer = layer;
	}

	public final void onResult(int resultCode, Intent intent, Bundle payload) {
	}
}
