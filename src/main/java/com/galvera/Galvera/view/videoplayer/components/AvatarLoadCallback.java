/*
 * Receives a loaded avatar bitmap for ErrorOverlay and posts an AvatarRunnable to the overlay's
 * content view, so the image is applied on the UI thread; the url argument is not used.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.graphics.Bitmap;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.view.GalveraImageView;

final class AvatarLoadCallback implements ImageCallback {
   final ErrorOverlay overlay;
   final GalveraImageView imageView;

   AvatarLoadCallback(ErrorOverlay overlay, GalveraImageView imageView) {
      this.overlay = overlay;
      this.imageView = imageView;
   }

   public final void onImageLoaded(String url, Bitmap fileName) {
      this.overlay.getContentView().post(new AvatarRunnable(this, fileName));
   }
}
