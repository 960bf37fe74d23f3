/*
 * Lists the four bottom-toolbar buttons that a ToolbarActionListener can report.
 */
package com.galvera.Galvera.view.browser;

public enum ToolbarAction {
	BACK_BUTTON_PRESSED,
	FORWARD_BUTTON_PRESSED,
	REFRESH_BUTTON_PRESSED,
	SHARE_BUTTON_PRESSED
}
