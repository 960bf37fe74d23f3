/*
 * Which SocialView layers are visible: plain, side menu with cover, or splash.
 */
package com.galvera.Galvera.view;

public enum ViewState {
	DEFAULT,
	SIDEMENU_VISIBLE,
	SPLASH_SCREEN
}
