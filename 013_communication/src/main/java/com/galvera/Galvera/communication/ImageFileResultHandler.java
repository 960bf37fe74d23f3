/*
 * Completes a capture that wrote an image into the images directory under fileName. On RESULT_OK
 * it decodes that file, converts the bitmap to JPEG bytes with the given ImageOptions, deletes the
 * file and passes the bytes to the callback. A non-OK result, a decoding exception, running out of
 * memory or a null bitmap each call onBytesFailed once and leave the file in place.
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

final class ImageFileResultHandler
  implements ActivityResultListener
{
  /**
   * Holds only the name, relative to FileStorage.getImagesDir(). It is also passed to toJpegBytes.
   */
  final String fileName;
  final ByteArrayCallback imageCallback;
  final ImageOptions outputCallback;

  ImageFileResultHandler(String fileName, ByteArrayCallback imageCallback, ImageOptions options)
  {
    this.fileName = fileName;
    this.imageCallback = imageCallback;
    this.outputCallback = options;
  }

  public final void onActivityResult(int resultCode, Intent data, Bundle extras)
  {
    new StringBuilder("Result received ").append(resultCode).toString();
    if (resultCode == Activity.RESULT_OK)
    {
      Bitmap bitmap;
      try
      {
        // decodeFile returns null for an unreadable file rather than throwing; that null is
        // reported as a failure below.
        bitmap = BitmapFactory.decodeFile(FileStorage.getImagesDir() + "/" + fileName);
      }
      catch (Exception e)
      {
        new StringBuilder("Could not create bitmap because of: ").append(e.getMessage()).toString();
        imageCallback.onBytesFailed();
        return;
      }
      catch (OutOfMemoryError e)
      {
        // OutOfMemoryError is an Error, not an Exception, so the catch above does not cover it and
        // it needs its own handler.
        GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
        imageCallback.onBytesFailed();
        return;
      }
      if (bitmap == null)
      {
        imageCallback.onBytesFailed();
        return;
      }
      byte[] bytes = ImageUtils.toJpegBytes(bitmap, fileName, outputCallback);
      // The decoded file is the one deleted.
      FileStorage.deleteFile(FileStorage.getImagesDir() + "/" + fileName);
      // The bytes are passed on only after the file has been removed.
      imageCallback.onBytesReady(bytes);
      return;
    }
    imageCallback.onBytesFailed();
  }
}
