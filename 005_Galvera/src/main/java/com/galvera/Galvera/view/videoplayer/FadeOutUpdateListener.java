/*
 * Copies each animated float value into a view's alpha; PlayerOverlay.fadeOut attaches it to a 200
 * ms animation running from the view's current alpha down to 0.
 */
package com.galvera.Galvera.view.videoplayer;

import android.animation.ValueAnimator;
import android.view.View;

final class FadeOutUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
	final View view;
	final PlayerOverlay overlay;

	FadeOutUpdateListener(PlayerOverlay playerOverlay, View view)
	{
		this.overlay = playerOverlay;
		this.view = view;
	}

	public final void onAnimationUpdate(ValueAnimator animation)
	{
		float alpha = ((Float)animation.getAnimatedValue()).floatValue();
		this.view.setAlpha(alpha);
	}
}
