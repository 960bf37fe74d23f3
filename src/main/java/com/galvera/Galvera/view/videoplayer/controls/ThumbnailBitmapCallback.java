/*
 * Receives a thumbnail bitmap from the image loader and hands its display to the owner's view
 * through View.post, so the image view is changed on the UI thread.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.graphics.Bitmap;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.view.GalveraImageView;

final class ThumbnailBitmapCallback implements ImageCallback {
    ThumbnailBitmapCallback(ControlButtonLayer owner, GalveraImageView imageView) {
        this.owner = owner;
        this.imageView = imageView;
    }

    final ControlButtonLayer owner;
    final GalveraImageView imageView;

    @Override
    public final void onImageLoaded(String path, Bitmap bitmap) {
        owner.getView().post(new ThumbnailBitmapRunnable(this, bitmap));
    }
}
