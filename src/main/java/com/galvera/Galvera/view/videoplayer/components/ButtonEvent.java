/*
 * Names the five player button clicks, one constant per button.
 */
package com.galvera.Galvera.view.videoplayer.components;

public enum ButtonEvent
{
	GALVERA_BUTTON_CLICKED,
	LIKE_BUTTON_CLICKED,
	COMMENT_BUTTON_CLICKED,
	SHARE_BUTTON_CLICKED,
	QUALITY_TOGGLE_BUTTON_CLICKED
}
