package com.galvera.Galvera.view.videoplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Makes the component's view visible when its fade-in starts, so the alpha change can be seen.
 */
final class FadeInAnimatorListener extends AnimatorListenerAdapter {
    final PlayerComponent component;

    FadeInAnimatorListener(PlayerComponent component) {
        this.component = component;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.component.show();
    }
}
