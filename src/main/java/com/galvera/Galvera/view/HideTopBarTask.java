/*
 * Slides the top bar up by its own height over the given seconds. If the view still has an
 * unfinished animation, it jumps straight to the hidden translation instead and starts no new
 * slide.
 */
package com.galvera.Galvera.view;

final class HideTopBarTask implements Runnable {
    final AuthTopBar topBar;
    final double durationSeconds;
    
    HideTopBarTask(AuthTopBar topBar, double durationSeconds) {
        this.topBar = topBar;
        this.durationSeconds = durationSeconds;
    }
    
    @Override
    public void run() {
        if (topBar.view.getAnimation() != null && !topBar.view.getAnimation().hasEnded()) {
            topBar.view.setTranslationY(-topBar.view.getHeight());
            // Animation still running
            return;
        }

        topBar.slideTopBar(0, 0, -topBar.view.getHeight(), durationSeconds);
    }
}
