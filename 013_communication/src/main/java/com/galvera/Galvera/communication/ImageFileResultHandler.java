package com.galvera.Galvera.communication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.device.GalveraLog;

final class ImageFileResultHandler
  implements ActivityResultListener
{
  final String fileName;
  final ByteArrayCallback imageCallback;
  final ImageOptions outputCallback;

  ImageFileResultHandler(String paramString, ByteArrayCallback paramImageResultCallback, ImageOptions paramImageOutput)
  {
    this.fileName = paramString;
    this.imageCallback = paramImageResultCallback;
    this.outputCallback = paramImageOutput;
  }

  public final void onActivityResult(int paramInt, Intent paramIntent, Bundle paramBundle)
  {
    // Builds a message that is never logged.
    new StringBuilder("Result received ").append(paramInt).toString();
    // Only -1 (Activity.RESULT_OK) decodes the image; any other code reports failure.
    if (paramInt == -1)
    {
      Bitmap localBitmap;
      try
      {
        // decodeFile returns null for an unreadable file rather than throwing; that null is
        // reported as a failure below.
        localBitmap = BitmapFactory.decodeFile(FileStorage.getImagesDir() + "/" + fileName);
      }
      catch (Exception localException)
      {
        new StringBuilder("Could not create bitmap because of: ").append(localException.getMessage()).toString();
        imageCallback.onBytesFailed();
        return;
      }
      catch (OutOfMemoryError localOutOfMemoryError)
      {
        GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
        imageCallback.onBytesFailed();
        return;
      }
      if (localBitmap == null)
      {
        imageCallback.onBytesFailed();
        return;
      }
      byte[] arrayOfByte = ImageUtils.toJpegBytes(localBitmap, fileName, outputCallback);
      // The decoded file is the one deleted.
      FileStorage.deleteFile(FileStorage.getImagesDir() + "/" + fileName);
      imageCallback.onBytesReady(arrayOfByte);
      return;
    }
    imageCallback.onBytesFailed();
  }
}
