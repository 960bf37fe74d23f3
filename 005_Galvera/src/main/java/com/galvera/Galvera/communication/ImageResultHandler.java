/*
 * Handles the result of an activity that stored an image under sourceName. On RESULT_OK it loads
 * that image through ImageLoader, and ImageLoadCallbackImpl then reads this handler's options and
 * callback to encode and deliver the bytes. Any other result code reports failure at once.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.image.ImageLoader;
import com.galvera.Galvera.util.ThumbnailOptions;

final class ImageResultHandler implements ActivityResultListener {
	final String sourceName;
	final ThumbnailOptions options;
	final ImageCallback callback;

	ImageResultHandler(String sourceName, ThumbnailOptions imageOptions, ImageCallback imageCallback) {
		this.sourceName = sourceName;
		this.options = imageOptions;
		this.callback = imageCallback;
	}

	public void onResult(int resultCode, Intent data, Bundle extras) {
		if (resultCode == Activity.RESULT_OK)
			ImageLoader.load(sourceName, new ImageLoadCallbackImpl(this));
		else
			callback.onFailure();
	}
}
