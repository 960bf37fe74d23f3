/*
 * Rotates a bitmap upright from the EXIF orientation tag of the file at a path, and returns the
 * input unchanged when no rotation applies or the EXIF cannot be read.
 */
package com.galvera.Galvera.communication;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galvera.Galvera.device.GalveraLog;

import java.io.IOException;

/**
 * Helpers for preparing images for the web app.
 */
public final class ImageProcessor {
    static int sequence;

    /**
     * This method only supports 90/180/270 rotations.
     */
    static Bitmap applyExifRotation(Bitmap bitmap, String path) {
        try {
            ExifInterface ei = new ExifInterface(path);
            // A missing tag defaults to normal, and mirrored or transposed orientations fall
            // through the switch with rotate left at 0.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            if (rotate != 0) {
                // Rotate bitmap
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Matrix mtx = new Matrix();
                mtx.preRotate(rotate);

                // Rotating the full w x h area by 90 or 270 swaps the output dimensions, so
                // 400x300 becomes 300x400.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w,
                        h, mtx, false);
            }
        }
        catch (IOException ex) {
            GalveraLog.warning("Could not load image to webapp!");
        }

        return bitmap;
    }
}
