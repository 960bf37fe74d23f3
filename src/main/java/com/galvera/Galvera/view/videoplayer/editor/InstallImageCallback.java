/*
 * Image-loader callback for the install button's game avatar: when the bitmap arrives, it posts an
 * ImageSetRunnable to the endscreen root so the image view is updated on the UI thread. The id
 * argument is not used.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.graphics.Bitmap;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.view.GalveraImageView;

final class InstallImageCallback implements ImageCallback {
    /**
     * endscreen
     */
    final EndscreenView endscreen;

    final GalveraImageView installImage;

    InstallImageCallback(EndscreenView endscreen, GalveraImageView installImage) {
        this.endscreen = endscreen;
        this.installImage = installImage;

    }

    @Override
    public final void onImageLoaded(String id, final Bitmap bitmap) {
        endscreen.root.post(new ImageSetRunnable(this, bitmap));
    }
}
