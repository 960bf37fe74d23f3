/*
 * Prepares bitmaps for delivery as JPEG bytes. toJpegBytes optionally scales the image down, then
 * rotateByExif turns it upright by the EXIF orientation read from a stored file, and the result is
 * compressed at quality 100.
 */
package com.galvera.Galvera.communication;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.FileUtils;
import com.galvera.Galvera.util.ThumbnailOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ImageUtils {
	static int orientation;
	
    static Bitmap rotateByExif(Bitmap bitmap, String file) {
        try {
            ExifInterface exif = new ExifInterface(file);

            int rotation = 0;
             
            // Only the three pure rotations are mapped. Normal, missing and mirrored orientations
            // leave rotation at 0, so the bitmap comes back as it was.
            switch (exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                default:
                	break;
            }

            if (rotation != 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation); 
                
                // Rotating by 90 or 270 swaps the dimensions, e.g. a 500x375 bitmap becomes
                // 375x500.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            }
        } catch (IOException io) {
            GalveraLog.error("Could not load image to webapp!");
        }

        return bitmap;
    }

    // Scales the image down if requested, applies the EXIF rotation of the stored file and encodes it as JPEG
    static byte[] toJpegBytes(Bitmap image, String path, ThumbnailOptions options) {
        // Scales of 1.0 or more keep the original size, so images are never enlarged. A scale of
        // 0.5 on 1000x750 rounds to 500x375.
        if (options.scale < 1.0) {
            double scale = options.scale;
            int newWidth = (int)Math.round(scale * (double)image.getWidth());
            int newHeight = (int)Math.round(scale * (double)image.getHeight());

            image = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        }

        // The EXIF source is the storage directory plus "/" plus path.
        Bitmap finalImage = rotateByExif(image, FileUtils.getDirectory() + "/" + path);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}
