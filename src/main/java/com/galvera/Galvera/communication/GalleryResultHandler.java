/*
 * Turns a gallery pick result into JPEG bytes for a ByteArrayCallback. On RESULT_OK it reads the
 * picked image through the current activity's ContentResolver, converts it with
 * ImageUtils.toJpegBytes using the stored ImageOptions and passes the bytes on; any other result
 * code or a read failure ends in onBytesFailed.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.data.ImageOptions;

import java.io.FileNotFoundException;
import java.io.IOException;

final class GalleryResultHandler implements ActivityResultListener {
       
        final ImageOptions options;
        final ByteArrayCallback callback;

        GalleryResultHandler(ImageOptions imageOptions, ByteArrayCallback imageCallback)
        {
            options = imageOptions;
            callback = imageCallback;
        }

        public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = intent.getData();
				try {
					ContentResolver resolver = DeviceInfo.getCurrentActivity()
							.getContentResolver();
					Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(
							resolver, imageUri);
					// The URI's last path segment is passed as the file name, and toJpegBytes
					// joins it to the images directory for the EXIF orientation lookup.
					byte imageBytes[] = ImageUtils.toJpegBytes(imageBitmap,
							imageUri.getLastPathSegment(), options);
					callback.onBytesReady(imageBytes);
					return;
				} catch (FileNotFoundException ex) {
				} catch (IOException ex) {
					callback.onBytesFailed();
					return;
				}
			}
			// A non-OK result reaches this line, and so does a FileNotFoundException, whose catch
			// block is empty.
			callback.onBytesFailed();
        }
}
