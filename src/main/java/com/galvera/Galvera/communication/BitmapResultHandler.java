/*
 * After an activity returns, turns the image file saved at the stored relative path under the
 * images directory into JPEG bytes, then removes the file. A decode failure, whether by exception,
 * OutOfMemoryError or a null bitmap, reports onBytesFailed and leaves the file in place.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.device.GalveraLog;


/**
 * Bitmap result handler
 *
 */
final class BitmapResultHandler implements ActivityResultListener {
    final String path;
    final ByteArrayCallback callback;
    final ImageOptions outputTarget;

    BitmapResultHandler(String path, ByteArrayCallback callback, ImageOptions outputTarget) {
        this.path = path;
        this.callback = callback;
        this.outputTarget = outputTarget;
    }

    public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
        new StringBuilder("Result received ").append(resultCode).toString();
        if (resultCode != Activity.RESULT_OK) {
            this.callback.onBytesFailed();
            return;
        }
        Bitmap bitmap;
        try {
            // The absolute path joins the images directory and the relative path with a slash; for
            // example, directory d and path a.png give d/a.png.
            bitmap = BitmapFactory.decodeFile(new StringBuilder().append(FileStorage.getImagesDir()).append("/").append(this.path).toString());
        } catch (Exception e) {
            new StringBuilder("Could not create bitmap because of: ").append(e.getMessage()).toString();
            this.callback.onBytesFailed();
            return;
        } catch (OutOfMemoryError e2) {
            GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
            this.callback.onBytesFailed();
            return;
        }
        // decodeFile returns null rather than throwing when the file is missing or cannot be
        // decoded.
        if (bitmap == null) {
            this.callback.onBytesFailed();
            return;
        }
        String sourceFilename = this.path;
        byte[] bytes = ImageUtils.toJpegBytes(bitmap, sourceFilename, this.outputTarget);
        // The file at the stored relative path inside the image directory is deleted.
        FileStorage.deleteFile(new StringBuilder().append(FileStorage.getImagesDir()).append("/").append(sourceFilename).toString());
        // The file is already gone when onBytesReady runs, so the callback must use the bytes, not
        // the path.
        this.callback.onBytesReady(bytes);
    }
}
