package com.galvera.Galvera.view;

/**
 * Gets the key events of a GalveraEditText before the input method does.
 */
public interface BrowserActionListener {
	/**
	 * Returns true when the key is consumed.
	 */
	boolean handleKeyCode(int keyCode);
}
