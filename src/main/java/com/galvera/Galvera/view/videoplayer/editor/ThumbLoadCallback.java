/*
 * Image-loader callback for one suggestion thumbnail. It posts a task to the endscreen root that
 * wraps the bitmap in a BitmapDrawable with the endscreen's resources and sets it on that entry's
 * image view. This way the view is changed on the UI thread.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.view.GalveraImageView;

final class ThumbLoadCallback implements ImageCallback {
    /**
     * endscreen
     */
    final EndscreenView endscreen;

    final GalveraImageView thumb;

    ThumbLoadCallback(EndscreenView endscreen, GalveraImageView thumb) {
        this.endscreen = endscreen;
        this.thumb = thumb;
    }

    @Override
    public final void onImageLoaded(String id, final Bitmap bitmap) {
        endscreen.root.post(new Runnable () {
            public final void run () {
                BitmapDrawable drawable = new BitmapDrawable(endscreen.getResources(), bitmap);
                thumb.setImageDrawable(drawable);
            };
        });
    }
}
