/*
 * Whether the web view sits below the top bar or fills the layout.
 */
package com.galvera.Galvera.view;

public enum TopBarMode {
	TOPBAR_STATIONARY,
	TOPBAR_MOVING
}
