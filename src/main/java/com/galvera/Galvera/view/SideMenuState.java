package com.galvera.Galvera.view;

/**
 *
 * @description SideMenuState is used to determine the which state the side menu is in.
 *
 */
public enum SideMenuState
{
	NORMAL,
	EXPANDED
}
