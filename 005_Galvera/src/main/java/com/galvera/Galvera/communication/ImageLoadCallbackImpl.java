package com.galvera.Galvera.communication;

import android.graphics.Bitmap;

import com.galvera.Galvera.image.ImageLoadCallback;
import com.galvera.Galvera.util.FileUtils;

final class ImageLoadCallbackImpl implements ImageLoadCallback {
	final ImageResultHandler owner;

	ImageLoadCallbackImpl(ImageResultHandler handler) {
		this.owner = handler;
	}

	public void onImageLoaded(Bitmap image, String path) {
		byte[] byteArray = ImageUtils.toJpegBytes(image, path, owner.options);

		// Deleted only after encoding, which builds its EXIF lookup from the same path value.
		FileUtils.delete(path);
		owner.callback.onSuccess(byteArray);
	}
}
