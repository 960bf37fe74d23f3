/*
 * Handles the result for an image file named by path under the images directory. On RESULT_OK it
 * decodes the file, converts it with ImageUtils.toJpegBytes and the stored options, deletes the
 * file and hands the bytes to the callback; any other result reports onBytesFailed.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOptions;


final class ImagePickResultHandler implements ActivityResultListener {

	final String path;
	final ImageOptions options;
	final ByteArrayCallback callback;

    ImagePickResultHandler(String path, ImageOptions imageOptions, ByteArrayCallback imageCallback)
    {
    	this.path = path;
    	options = imageOptions;
        callback = imageCallback;
    }

    public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
    	StringBuilder builder = new StringBuilder();
		String prefix = "Result received ";
		StringBuilder withCode = builder.append(prefix);
		withCode = withCode.append(resultCode);
		String logMsg = withCode.toString();
    	// A non-OK result reports failure and leaves the file in place.
    	if (resultCode == Activity.RESULT_OK) {
    		String imageFilePath = (new StringBuilder())
    				.append(FileStorage.getImagesDir()).append("/").append(path)
    				.toString();
    		// decodeFile returns null when the file is missing or cannot be decoded; that ends in
    		// onBytesFailed, since toJpegBytes does not check for null.
    		Bitmap imageBitmap = BitmapFactory.decodeFile(imageFilePath);
            if (imageBitmap == null) {
                // The file is removed on a decode failure as well, before the failure is reported.
                FileStorage.deleteFile((new StringBuilder()).append(FileStorage.getImagesDir()).append("/").append(path).toString());
                callback.onBytesFailed();
                return;
            }
            // toJpegBytes takes the bare name and adds the images directory itself, so path
            // "a.jpg" is decoded from the images directory plus "/a.jpg" here, and its EXIF data
            // is read there from the same file.
            imageFilePath = path;

            // This must run before the delete below, because it reads the EXIF orientation from
            // that file.
            byte imageBytes[] = ImageUtils.toJpegBytes(imageBitmap, imageFilePath, options);

            // The decoded file, at path under the storage directory, is deleted.
            FileStorage.deleteFile((new StringBuilder()).append(FileStorage.getImagesDir()).append("/").append(path).toString());
            callback.onBytesReady(imageBytes);
    	}
        else
        {
            callback.onBytesFailed();
        }
    	
    }
}
