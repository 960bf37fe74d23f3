/*
 * Turns the result of an image-picking activity into JPEG bytes for a callback. On RESULT_OK it
 * loads the bitmap from the returned URI through the current activity's content resolver, converts
 * it with the given ImageOptions and passes the bytes on. Any other result code, or a read error,
 * ends in onBytesFailed.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.galvera.Galvera.data.ImageOptions;

final class GalleryImageResultHandler
  implements ActivityResultListener
{
  /**
   * Holds the ImageOptions handed to toJpegBytes.
   */
  final ImageOptions outputCallback;
  final ByteArrayCallback imageCallback;

  GalleryImageResultHandler(ImageOptions options, ByteArrayCallback imageCallback)
  {
    this.outputCallback = options;
    this.imageCallback = imageCallback;
  }

  public final void onActivityResult(int resultCode, Intent data, Bundle extras)
  {
    if (resultCode == Activity.RESULT_OK)
    {
      Uri uri = data.getData();
      try
      {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(GalveraActivityCallbacks.getCurrentActivity().getContentResolver(), uri);
        byte[] bytes = ImageUtils.toJpegBytes(bitmap, uri.getLastPathSegment(), outputCallback);
        imageCallback.onBytesReady(bytes);
        return;
      }
      catch (FileNotFoundException e)
      {
      }
      catch (IOException e)
      {
        imageCallback.onBytesFailed();
        return;
      }
    }
    // Reached for a non-OK result and for a missing file, whose catch block is empty and falls
    // through to here.
    imageCallback.onBytesFailed();
  }
}
