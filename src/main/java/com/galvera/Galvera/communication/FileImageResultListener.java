/*
 * Turns an activity result for an image saved under the images directory into JPEG bytes for a
 * ByteDataListener. On success it decodes the file, downscales it by options.weight if needed,
 * applies its EXIF rotation, compresses it at options.count quality, deletes the file and then
 * passes the bytes to onData. A failed decode or a non-OK result ends in onComplete with no data.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.galvera.Galvera.model.Features;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.device.GalveraLog;

import java.io.ByteArrayOutputStream;

final class FileImageResultListener implements ActivityResultListener {
    final String fileName;
    final ByteDataListener listener;
    final ImageOptions options;

    FileImageResultListener(String fileName, ByteDataListener listener, ImageOptions options) {
        this.fileName = fileName;
        this.listener = listener;
        this.options = options;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;

            try {
                // decodeFile returns null rather than throwing for an unreadable image, so that
                // null is checked before the scaling or compress step.
                bitmap = BitmapFactory.decodeFile(Features.getImagesDir() + "/" + fileName);
            }
            catch (Exception e) {
                listener.onComplete();
                return;
            }
            catch (OutOfMemoryError ome) {
                GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
                listener.onComplete();
                return;
            }

            if (bitmap == null) {
                listener.onComplete();
                return;
            }

            // Only weights below 1 scale the image, so 0.5 on a 4000x3000 image gives 2000x1500,
            // while weights of 1 or more keep the decoded size.
            if (options.weight < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int)Math.round(bitmap.getWidth() * options.weight),
                        (int)Math.round(bitmap.getHeight() * options.weight),
                        true);
            }

            // Rotation reads EXIF from the file itself, so it has to run before the file is
            // deleted below.
            bitmap = ImageProcessor.applyExifRotation(bitmap, Features.getImagesDir() + "/" + fileName);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.count, os);
            byte[] byteArray = os.toByteArray();

            String internalFileName = Features.getImagesDir() + "/" + fileName;

            // The file is deleted only on this success path, because the early returns above for a
            // failed or null decode leave it in place.
            Features.deleteFile(internalFileName);
            listener.onData(byteArray);
        } else {
            listener.onComplete();
        }
    }
}
