/*
 * Reports whether encoding produced a TrackMuxer or failed.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.TrackMuxer;

/**
 * Encoding callback
 *
 */
public interface EncodingCallback {
	void onEncodingReady(TrackMuxer e);	

	void onEncodingFailed();
}
