package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives a Bitmap.
 */
public interface BitmapListener extends ResponseHandler {
}
