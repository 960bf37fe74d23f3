/*
 * Turns a gallery pick result into JPEG bytes. It loads the picked URI through the current
 * Activity's content resolver, downscales it by options.weight if needed, applies EXIF rotation,
 * compresses it at options.count quality and passes the bytes to onData. A non-OK result, a
 * missing URI or a failed load ends in onComplete.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.model.Features;
import com.galvera.Galvera.data.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class GalleryImageResultListener implements ActivityResultListener {
    final ByteDataListener listener;
    final ImageOptions options;

    GalleryImageResultListener(ImageOptions options, ByteDataListener listener) {
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            // A null Intent gives a null uri, and by uri.getLastPathSegment() at the latest this
            // throws NullPointerException, which is caught below and ends in onComplete.
            Uri uri = data != null ? data.getData() : null;

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(GalveraActivityCallbacks.getCurrentActivity().getContentResolver(), uri);

                if (options.weight < 1) {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            (int)Math.round(bitmap.getWidth() * options.weight),
                            (int)Math.round(bitmap.getHeight() * options.weight),
                            true);
                }

                // EXIF is read from a file in the images directory named after the URI's last
                // segment, not from the URI itself. If no such file exists, ImageProcessor logs
                // the IOException and the bitmap comes back unrotated.
                bitmap = ImageProcessor.applyExifRotation(bitmap, Features.getImagesDir() + "/" + uri.getLastPathSegment());

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, options.count, os);
                byte[] byteArray = os.toByteArray();

                listener.onData(byteArray);
            }
            catch (NullPointerException e) {
                // Empty result of cancelled pick
                listener.onComplete();
            }
            catch (FileNotFoundException e) {
                // Empty result of cancelled pick
                listener.onComplete();
            }
            catch (IOException e) {
                listener.onComplete();
            }
        } else {
            listener.onComplete();
        }
    }
}
