/*
 * Slides the top bar down from one height above into place over the given seconds. If an earlier
 * animation is unfinished, it only resets translationY to zero and returns.
 */
package com.galvera.Galvera.view;

final class ShowTopBarTask implements Runnable {
    final AuthTopBar topBar;
    final double durationSeconds;
    ShowTopBarTask(AuthTopBar topBar, double durationSeconds) {
        this.topBar = topBar;
        this.durationSeconds = durationSeconds;
    }
    
    @Override
    public void run() {
        if (topBar.view.getAnimation() != null && !topBar.view.getAnimation().hasEnded()) {
            topBar.view.setTranslationY(0);
            // Animation still running
            return;
        }
        
        topBar.slideTopBar(1, -topBar.view.getHeight(), 0, durationSeconds);
    }
}
