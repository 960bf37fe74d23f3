package com.galvera.Galvera.communication;

/**
 * Receives each changed key with its new value. GalveraSettings uses it to persist selected
 * keys.
 */
public interface KeyChangeListener {
	void onKeyChanged(String key, Object value);
}
