/*
 * Prepares bitmaps as JPEG bytes. toJpegBytes scales a bitmap by options.weight when below 1,
 * rotates it by the EXIF orientation of a named file in the images directory and encodes it with
 * options.count as quality. rotateByExif returns the input bitmap when the file can't be read or
 * no rotation is needed.
 */
package com.galvera.Galvera.communication;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.device.GalveraLog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ImageUtils {
	
	static int counter = 0;
	
	static Bitmap rotateByExif(Bitmap originalBitmap, String exifFilePath) {
		Bitmap rotatedBitmap = originalBitmap;

		try {
			ExifInterface exif = new ExifInterface(exifFilePath);
			String exifAttribute = "Orientation";
			short defaultOrientation = 1;
			int orientation = exif.getAttributeInt(exifAttribute, defaultOrientation);
			int degrees = 0;
			// Orientation values 3, 6 and 8 become 180, 90 and 270 degrees; any other value,
			// including the default 1 used when the tag is absent, leaves degrees at 0.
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
				break;
			}
			if (degrees != 0) {
				int offset = 0;
				int width = originalBitmap.getWidth();
				int height = originalBitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.preRotate(degrees);
				// The whole bitmap is rotated, so for 90 or 270 degrees width and height swap:
				// 400x300 becomes 300x400.
				rotatedBitmap = Bitmap.createBitmap(originalBitmap,
						offset, offset, width, height, matrix,
						false);
			}
		} catch (IOException e) {
			// On an IOException the bitmap is returned unrotated.
			GalveraLog.error("Could not load image to webapp!");
		}
		return rotatedBitmap;
	}

	// Scales the image down, rotates it by its EXIF orientation and encodes it as JPEG
	static byte[] toJpegBytes(Bitmap imageBitmap, String fileName, ImageOptions options) {
		// A weight of 1.0 or more keeps the size; below 1, each side is rounded, so 0.5 on
		// 1001x600 gives 501x300, since 500.5 rounds to 501.
		if(options.weight < 1.0D)
			imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)Math.round((double)imageBitmap.getWidth() * options.weight), (int)Math.round((double)imageBitmap.getHeight() * options.weight), true);

		// The orientation comes from the file fileName names in the images directory, not from the
		// bitmap itself.
		Bitmap rotatedBitmap = rotateByExif(imageBitmap, (new StringBuilder()).append(FileStorage.getImagesDir()).append("/").append(fileName).toString());

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// options.count is used as the JPEG quality, which Bitmap.compress expects in the range 0
		// to 100.
		rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, options.count, output);
		return output.toByteArray();
	}
}
