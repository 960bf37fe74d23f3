/*
 * Runs on the UI thread once CoverBitmapCallback posts it. It wraps the bitmap in a BitmapDrawable
 * built with the owner's resources and sets that on the target image view.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class CoverBitmapRunnable implements Runnable {
    CoverBitmapRunnable(CoverBitmapCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    final CoverBitmapCallback callback;
    final Bitmap bitmap;

    @Override
    public final void run() {
        BitmapDrawable drawable = new BitmapDrawable(callback.owner.getResources(), bitmap);
        callback.imageView.setImageDrawable(drawable);
    }
}
