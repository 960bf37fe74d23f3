/*
 * Reads an image file's EXIF orientation and returns the bitmap rotated to match. It returns the
 * input bitmap unchanged when no rotation applies or the file cannot be read.
 */
package com.galvera.Galvera.communication;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galvera.Galvera.device.GalveraLog;
import java.io.IOException;

public final class ImageProcessor {
	static int lastOrientation = 0;

	static Bitmap rotateBitmap(Bitmap source, String path) {

		int degrees = 0;

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// EXIF orientations 8, 3 and 6 are the plain 270, 180 and 90 degree turns. Mirrored
			// orientations and a missing tag fall to 0, so no new bitmap is built for them.
			switch (orientation) {
			case 8:
				degrees = 270;
				break;
			case 3:
				degrees = 180;
				break;
			case 6:
				degrees = 90;
				break;
			default:
				degrees = 0;
			}

			if (degrees != 0) {
				int width = source.getWidth();
				int height = source.getHeight();

				Matrix matrix = new Matrix();

				matrix.preRotate(degrees);

				// Rotating the whole source by 90 or 270 swaps its sides, e.g. a 4000x3000 source
				// becomes 3000x4000. Passing false for filter skips smoothing.
				Bitmap destination = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);

				return destination;
			}

		} catch (IOException e) {
			// After a read failure the unrotated source is returned below.
			GalveraLog.warning("Could not load image to webapp!");
		}

		return source;
	}

}
