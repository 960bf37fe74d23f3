/*
 * The three components the top bar can switch between; a DelayedTextUpdateTask carries one of them
 * to setComponentState.
 */
package com.galvera.Galvera.view;

public enum TopBarItem {
	LOGO, LABEL, UPLOAD
}
