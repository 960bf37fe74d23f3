/*
 * Maps each ButtonEvent ordinal to a fixed case number from 1 to 5 so a switch can branch on plain
 * ints. For example, QUALITY_TOGGLE_BUTTON_CLICKED maps to 1 whatever its ordinal is. The table is
 * sized by values().length, and any constant whose entry is never set stays 0.
 */
package com.galvera.Galvera.view.videoplayer.components;

// Ordinal lookup table for switches over ButtonEvent
final class ButtonEventSwitchMap
{

	static final int $SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[];

	static 
	{
		$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent = new int[ButtonEvent.values().length];
		// Each assignment is guarded on its own, so a constant missing at run time raises
		// NoSuchFieldError, leaves only its own entry at 0, and the remaining entries still fill.
		try
		{
			$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[ButtonEvent.QUALITY_TOGGLE_BUTTON_CLICKED.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[ButtonEvent.LIKE_BUTTON_CLICKED.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[ButtonEvent.COMMENT_BUTTON_CLICKED.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[ButtonEvent.GALVERA_BUTTON_CLICKED.ordinal()] = 4;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$galvera$Galvera$view$videoplayer$components$ButtonEvent[ButtonEvent.SHARE_BUTTON_CLICKED.ordinal()] = 5;
		}
		catch(NoSuchFieldError e)
		{
		}
	}
}
