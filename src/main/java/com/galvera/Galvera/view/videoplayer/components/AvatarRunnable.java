/*
 * Wraps the delivered bitmap in a BitmapDrawable built with the target view's resources and sets
 * it on that image view; AvatarLoadCallback posts it through the view.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.graphics.drawable.Drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class AvatarRunnable implements Runnable {
   final Bitmap fileName;
   final AvatarLoadCallback callback;

   AvatarRunnable(AvatarLoadCallback callback, Bitmap fileName) {
      this.callback = callback;
      this.fileName = fileName;
   }

   public final void run() {
      Drawable drawable = new BitmapDrawable(this.callback.imageView.getResources(), this.fileName);
      this.callback.imageView.setImageDrawable(drawable);
   }
}
