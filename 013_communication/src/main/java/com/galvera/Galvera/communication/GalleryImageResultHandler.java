package com.galvera.Galvera.communication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.galvera.Galvera.data.ImageOptions;

/**
 * Loads a picked gallery image through the content resolver and hands the encoded bytes to the
 * callback.
 */
final class GalleryImageResultHandler
  implements ActivityResultListener
{
  final ImageOptions outputCallback;
  final ByteArrayCallback imageCallback;

  GalleryImageResultHandler(ImageOptions paramImageOutput, ByteArrayCallback paramImageResultCallback)
  {
    this.outputCallback = paramImageOutput;
    this.imageCallback = paramImageResultCallback;
  }

  public final void onActivityResult(int paramInt, Intent paramIntent, Bundle paramBundle)
  {
    if (paramInt == -1)
    {
      // The last path segment of the URI becomes the name given to encodeImage.
      Uri localUri = paramIntent.getData();
      try
      {
        Bitmap localBitmap = MediaStore.Images.Media.getBitmap(GalveraActivityCallbacks.getCurrentActivity().getContentResolver(), localUri);
        byte[] arrayOfByte = ImageUtils.toJpegBytes(localBitmap, localUri.getLastPathSegment(), outputCallback);
        imageCallback.onBytesReady(arrayOfByte);
        return;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
      }
      catch (IOException localIOException)
      {
        imageCallback.onBytesFailed();
        return;
      }
    }
    imageCallback.onBytesFailed();
  }
}
