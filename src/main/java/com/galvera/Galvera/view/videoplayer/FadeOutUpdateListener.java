/*
 * Copies each float the fade animator produces onto the view's alpha, for PlayerComponent.fadeOut;
 * the component passed in is not kept.
 */
package com.galvera.Galvera.view.videoplayer;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;

final class FadeOutUpdateListener implements AnimatorUpdateListener {
    final View view;

    FadeOutUpdateListener(PlayerComponent playerComponent, View view) {
        this.view = view;
    }

    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.view.setAlpha(((Float) valueAnimator.getAnimatedValue()).floatValue());
    }
}
