/*
 * Receives a loaded thumbnail bitmap for ErrorOverlay and posts a ThumbnailRunnable to the
 * overlay's content view, so the image is applied on the UI thread; the url argument is not used.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.graphics.Bitmap;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.view.GalveraImageView;

final class ThumbnailLoadCallback implements ImageCallback {
   final ErrorOverlay overlay;
   final GalveraImageView imageView;

   ThumbnailLoadCallback(ErrorOverlay overlay, GalveraImageView imageView) {
      this.overlay = overlay;
      this.imageView = imageView;
   }

   public final void onImageLoaded(String url, Bitmap fileName) {
      this.overlay.getContentView().post(new ThumbnailRunnable(this, fileName));
   }
}
