/*
 * Chooses which SocialView overlays show: splash screen, side menu cover, or neither.
 */
package com.galvera.Galvera.view;

public enum ViewState
{
	DEFAULT,
	SIDEMENU_VISIBLE,
	SPLASH_SCREEN;
}
