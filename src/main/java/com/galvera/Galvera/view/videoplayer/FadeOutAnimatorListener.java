package com.galvera.Galvera.view.videoplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Hides the component's view once its fade-out has run to the end; a cancelled fade leaves it
 * shown.
 */
final class FadeOutAnimatorListener extends AnimatorListenerAdapter {
    final PlayerComponent component;
    private boolean cancelled = false;

    FadeOutAnimatorListener(PlayerComponent component) {
        this.component = component;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!this.cancelled) {
            this.component.hide();
        }
    }
}
