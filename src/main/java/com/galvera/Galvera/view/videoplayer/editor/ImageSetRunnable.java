/*
 * Runnable that wraps a loaded bitmap in a BitmapDrawable with the endscreen's resources and sets
 * it on the install button image; InstallImageCallback posts it to the endscreen root so it runs
 * on the UI thread.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class ImageSetRunnable implements Runnable {
    final InstallImageCallback callback;

    final Bitmap bitmap;

    ImageSetRunnable(InstallImageCallback imageCallback, Bitmap bitmap) {
        this.callback = imageCallback;
        this.bitmap = bitmap;
    }

    public final void run() {
        final BitmapDrawable drawable = new BitmapDrawable(this.callback.endscreen.getResources(), this.bitmap);
        this.callback.installImage.setImageDrawable(drawable);
    };
}
