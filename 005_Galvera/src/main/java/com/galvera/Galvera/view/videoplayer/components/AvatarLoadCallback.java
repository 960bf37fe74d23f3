package com.galvera.Galvera.view.videoplayer.components;

import com.galvera.Galvera.images.ImageLoadListener;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Avatar counterpart of ThumbnailLoadCallback: it moves the loaded file onto the UI thread.
 */
final class AvatarLoadCallback implements ImageLoadListener {
   final RelatedVideosOverlay overlay;
   final GalveraImageView imageView;

   AvatarLoadCallback(RelatedVideosOverlay overlay, GalveraImageView imageView) {
      this.overlay = overlay;
      this.imageView = imageView;
   }

   public final void onImageLoaded(String url, String fileName) {
      // post() keeps the drawable work on the content view's thread rather than the loader's.
      this.overlay.getContentView().post(new AvatarRunnable(this, fileName));
   }
}
