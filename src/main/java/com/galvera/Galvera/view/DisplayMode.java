/*
 * The two display modes, normal and expanded.
 */
package com.galvera.Galvera.view;

public enum DisplayMode {
	NORMAL,
	EXPANDED
}
