package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.EncoderManager;

/**
 * Encoding callback
 *
 */
public interface EncodingCallback {
	/**
	 * Receives the encoder once it is ready to use.
	 */
	void onEncodingReady(EncoderManager e);	

	void onEncodingFailed();
}
