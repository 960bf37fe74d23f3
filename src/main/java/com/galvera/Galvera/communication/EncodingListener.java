/*
 * Callback contract reporting whether encoding finished, with its TrackMuxer, or was cancelled.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.TrackMuxer;

public interface EncodingListener {
    public void onEncodingComplete(TrackMuxer encoder);
    public void onEncodingCancelled();
}
