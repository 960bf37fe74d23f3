package com.galvera.Galvera.communication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.ImageOutput;
import com.galvera.Galvera.device.GalveraLog;

final class ImageFileResultHandler
  implements ActivityResultListener
{
  final String fileName;
  final ImageResultCallback imageCallback;
  final ImageOutput outputCallback;

  ImageFileResultHandler(String paramString, ImageResultCallback paramImageResultCallback, ImageOutput paramImageOutput)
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
        // decodeFile returns null for an unreadable file rather than throwing, and that null is
        // passed on to encodeImage.
        localBitmap = BitmapFactory.decodeFile(FileStorage.getCacheDirectory() + "/" + fileName);
      }
      catch (Exception localException)
      {
        new StringBuilder("Could not create bitmap because of: ").append(localException.getMessage()).toString();
        imageCallback.onFailure();
        return;
      }
      catch (OutOfMemoryError localOutOfMemoryError)
      {
        GalveraLog.warning("WARNING: Could not create bitmap because of OutOfMemoryError");
        imageCallback.onFailure();
        return;
      }
      byte[] arrayOfByte = ImagePicker.encodeImage(localBitmap, fileName, outputCallback);
      // Only the base name is used for deleting, so a file name with directory parts decodes one
      // path but deletes another.
      FileStorage.deleteFile(FileStorage.getCacheDirectory() + "/" + new File(fileName).getName());
      imageCallback.onImageData(arrayOfByte);
      return;
    }
    imageCallback.onFailure();
  }
}
