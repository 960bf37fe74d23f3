/*
 * Handles the result of an image activity for the file named imagePath in the images directory. On
 * RESULT_OK it decodes the file and scales it when options.weight is below 1. It then applies EXIF
 * rotation, compresses to JPEG with options.count as quality, deletes the file and passes the
 * bytes to the callback. Any other result, a decode exception, an OutOfMemoryError or a null
 * decode calls onBytesFailed instead.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOptions;

import java.io.ByteArrayOutputStream;

final class ImageResultHandler implements ActivityResultListener {

	final ByteArrayCallback callback;
	final String imagePath;
	final ImageOptions options;

	ImageResultHandler(String filePath, ByteArrayCallback callback, ImageOptions options) {
		this.imagePath = filePath;
		this.callback = callback;
		this.options = options;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data, Bundle unused) {
		new StringBuilder("Result received ").append(resultCode).toString();
		if (resultCode == Activity.RESULT_OK) {
			Bitmap original;

			try {
				original = BitmapFactory.decodeFile(FileStorage.getImagesDir() + "/" + imagePath);
			} catch (Exception e) {
				new StringBuilder("Could not create bitmap because of: ").append(e.getMessage()).toString();
				this.callback.onBytesFailed();
				return;
			} catch (OutOfMemoryError e) {
				GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
				this.callback.onBytesFailed();
				return;
			}
			if (original == null) {
				this.callback.onBytesFailed();
				return;
			}
			String filePath = imagePath;
			Bitmap scaled;
			// A weight below 1 shrinks both sides, e.g. 0.5 on 3000x4000 gives 1500x2000. A weight
			// of 1 or above keeps the decoded size.
			if (options.weight < 1.0) {
				double scale = options.weight;

				int width = (int) Math.round(original.getWidth() * scale);
				int height = (int) Math.round(original.getHeight() * scale);

				scaled = Bitmap.createScaledBitmap(original, width, height, true);
			} else {
				scaled = original;
			}

			Bitmap rotated = ImageProcessor.applyExifRotation(scaled, FileStorage.getImagesDir() + "/" + filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// count is the JPEG quality, which compress takes in the range 0 to 100.
			rotated.compress(CompressFormat.JPEG, options.count, out);
			byte[] nativeImageData = out.toByteArray();

			// Deletion comes after rotation has read the EXIF, and it removes the decoded file.
			FileStorage.deleteFile(FileStorage.getImagesDir() + "/" + filePath);
			callback.onBytesReady(nativeImageData);
			return;
		}

		this.callback.onBytesFailed();

	}
}
