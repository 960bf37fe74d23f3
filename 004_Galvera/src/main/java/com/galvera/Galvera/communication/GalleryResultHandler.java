package com.galvera.Galvera.communication;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.core.DeviceInfo;
import com.galvera.Galvera.data.ImageOptions;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a picked gallery image, encodes it as JPEG with the given options and reports the result.
 */
final class GalleryResultHandler implements ActivityResultListener {
       
        final ImageOptions options;
        final ImageCallback callback;

        GalleryResultHandler(ImageOptions imageoptions, ImageCallback imagecallback)
        {
            options = imageoptions;
            callback = imagecallback;
        }

        public final void handleResult(int resultCode, Intent intent, Bundle bundle) {
			if (resultCode == -1) {
				// For a -1 (OK) result, intent must be non-null and carry the image URI.
				Uri imageUri = intent.getData();
				try {
					ContentResolver resolver = DeviceInfo.getContext()
							.getContentResolver();
					Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(
							resolver, imageUri);
					byte imageBytes[] = ImageUtils.toJpegBytes(imageBitmap,
							imageUri.getLastPathSegment(), options);
					callback.onImageLoaded(imageBytes);
					return;
				} catch (FileNotFoundException ex) {
				} catch (IOException ex) {
					callback.onImageFailed();
					return;
				}
			}
			callback.onImageFailed();
        }
}
