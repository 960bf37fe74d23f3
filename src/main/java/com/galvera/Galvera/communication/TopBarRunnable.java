package com.galvera.Galvera.communication;

/**
 * Hands the owner's latest top bar data to the web app view, if one is still attached.
 */
final class TopBarRunnable implements Runnable {
    final GalveraWebAppEventImplementation owner;

    TopBarRunnable(GalveraWebAppEventImplementation owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.webAppView != null) {
            owner.webAppView.setTopBarConfig(owner.topbarData);
        }
    }
}
