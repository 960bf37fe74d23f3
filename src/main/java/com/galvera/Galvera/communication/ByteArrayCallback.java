/*
 * Outcome callback for producing bytes: the data on success, or a failure signal.
 */
package com.galvera.Galvera.communication;

/**
 * Byte array callback
 *
 */
public interface ByteArrayCallback {
	void onBytesReady(byte data[]);

	void onBytesFailed();
}
