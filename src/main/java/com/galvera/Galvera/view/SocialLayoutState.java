/*
 * The three visibility states that SocialLayout.setState switches between.
 */
package com.galvera.Galvera.view;

public enum SocialLayoutState 
{
	DEFAULT,
	SIDEMENU_VISIBLE,
	SPLASH_SCREEN
}
