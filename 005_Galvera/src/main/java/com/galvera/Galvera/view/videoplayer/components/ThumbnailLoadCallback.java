package com.galvera.Galvera.view.videoplayer.components;

import com.galvera.Galvera.images.ImageLoadListener;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Receives a finished thumbnail download and passes the file name on to the UI thread.
 */
final class ThumbnailLoadCallback implements ImageLoadListener {
   final RelatedVideosOverlay overlay;
   final GalveraImageView imageView;

   ThumbnailLoadCallback(RelatedVideosOverlay overlay, GalveraImageView imageView) {
      this.overlay = overlay;
      this.imageView = imageView;
   }

   public final void onImageLoaded(String url, String fileName) {
      // Posting to the overlay's content view runs ThumbnailRunnable on that view's thread,
      // whatever thread the loader calls back on.
      this.overlay.getContentView().post(new ThumbnailRunnable(this, fileName));
   }
}
