/*
 * Chooses whether SocialView places the web view below the top bar or full-size.
 */
package com.galvera.Galvera.view;

public enum TopBarMode
{
	TOPBAR_STATIONARY,
	TOPBAR_MOVING;
}
