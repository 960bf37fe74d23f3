/*
 * Overlay that answers the fade-in and fade-out callbacks by animating its own content view's
 * alpha.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

public abstract class FadeOverlay extends PlayerOverlay
{

	public FadeOverlay(Context context)
	{
		super(context);
	}

	public final void onFadeIn()
	{
		fadeIn();
	}

	public final void onFadeOut()
	{
		fadeOut();
	}
}
