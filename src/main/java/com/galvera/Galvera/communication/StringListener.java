package com.galvera.Galvera.communication;

/**
 * Callback for a single string result.
 */
public interface StringListener {
	public void onString(String data);
}
