/*
 * Called with the requested URL and its bitmap, which may be null.
 */
package com.galvera.Galvera.imageloader;

import android.graphics.Bitmap;

public interface ImageCallback
{
	void onImageLoaded(final String imageUrl, final Bitmap imgBitmap);
}
