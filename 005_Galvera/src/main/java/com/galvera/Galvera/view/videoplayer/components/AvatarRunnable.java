package com.galvera.Galvera.view.videoplayer.components;

import android.graphics.drawable.Drawable;

import com.galvera.Galvera.data.FileUtils;

final class AvatarRunnable implements Runnable {
   final String fileName;
   final AvatarLoadCallback callback;

   AvatarRunnable(AvatarLoadCallback callback, String fileName) {
      this.callback = callback;
      this.fileName = fileName;
   }

   /**
    * Reads the cached avatar file. A null drawable from a missing or unreadable file is set as-is.
    */
   public final void run() {
      Drawable drawable = Drawable.createFromPath(FileUtils.getCacheDirectory() + "/" + this.fileName);
      this.callback.imageView.setImageDrawable(drawable);
   }
}
