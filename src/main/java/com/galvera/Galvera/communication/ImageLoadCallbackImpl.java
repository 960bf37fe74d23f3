/*
 * Finishes ImageResultHandler's load. The loaded bitmap is encoded with the owner's options, then
 * the source file is deleted and the JPEG bytes go to the owner's callback.
 */
package com.galvera.Galvera.communication;

import android.graphics.Bitmap;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.data.FileStorage;

final class ImageLoadCallbackImpl implements ImageCallback {
	final ImageResultHandler owner;

	ImageLoadCallbackImpl(ImageResultHandler handler) {
		this.owner = handler;
	}

	public void onImageLoaded(String path, Bitmap image) {
		byte[] byteArray = ImageUtils.toJpegBytes(image, path, owner.options);

		// Deletion follows encoding, since toJpegBytes reads EXIF data from a file path built from
		// this path.
		FileStorage.deleteFile(path);
		owner.callback.onBytesReady(byteArray);
	}
}
