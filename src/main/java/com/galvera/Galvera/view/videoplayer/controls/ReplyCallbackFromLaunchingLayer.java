package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Result listener for launches from TopBarLayer. The result is received and ignored.
 */
final class ReplyCallbackFromLaunchingLayer implements ActivityResultListener {
	final TopBarLayer layer;

	ReplyCallbackFromLaunchingLayer(TopBarLayer layer) {
		this.layer = layer;
	}

	public final void onActivityResult(int resultCode, Intent intent, Bundle payload) {
	}
}
