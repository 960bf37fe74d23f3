/*
 * Turns an image picked from the gallery into JPEG bytes for the callback. On RESULT_OK it decodes
 * the bitmap at the returned content URI and encodes it through ImageUtils.toJpegBytes with the
 * stored options. Any other result code reports failure.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.core.Features;
import com.galvera.Galvera.util.ThumbnailOptions;

import java.io.FileNotFoundException;
import java.io.IOException;

final class GalleryResultHandler implements ActivityResultListener {
	final ThumbnailOptions options;
	final ImageCallback callback;
	
	GalleryResultHandler(ThumbnailOptions imageOptions, ImageCallback imageCallback) {
		this.options = imageOptions;
		this.callback = imageCallback;
	}
	
	@Override
	public void onResult(int resultCode, Intent data, Bundle extras) {
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageURI = data.getData();
			
			// Each path ends in exactly one callback call. A missing file falls through the empty
			// catch to the final onFailure, and any other IO error calls onFailure and returns.
			try {
				Bitmap image = MediaStore.Images.Media.getBitmap(Features.getContext().getContentResolver(), selectedImageURI);
				
				// The URI's last path segment names the stored file whose EXIF orientation is
				// applied.
				byte[] byteArray = ImageUtils.toJpegBytes(image, selectedImageURI.getLastPathSegment(), options);

				callback.onSuccess(byteArray);
				return;
			} catch (FileNotFoundException fe) {
			} catch (IOException e1) {
				callback.onFailure();
				return;
			}
		}
		
		callback.onFailure();
	}
}
