package com.galvera.Galvera.view.videoplayer.components;

import android.graphics.drawable.Drawable;

import com.galvera.Galvera.data.FileUtils;

final class ThumbnailRunnable implements Runnable {
   final String fileName;
   final ThumbnailLoadCallback callback;

   ThumbnailRunnable(ThumbnailLoadCallback callback, String fileName) {
      this.callback = callback;
      this.fileName = fileName;
   }

   /**
    * Loads the file by name from the cache directory. createFromPath gives null for a missing or
    * unreadable file, and that null is set as-is.
    */
   public final void run() {
      Drawable drawable = Drawable.createFromPath(FileUtils.getCacheDirectory() + "/" + this.fileName);
      this.callback.imageView.setImageDrawable(drawable);
   }
}
