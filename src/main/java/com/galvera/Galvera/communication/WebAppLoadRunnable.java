/*
 * Copies the owner's side menu items into its web app view when run, reading them at that moment;
 * with no view it does nothing.
 */
package com.galvera.Galvera.communication;

final class WebAppLoadRunnable implements Runnable {
    final GalveraWebAppEventImplementation owner;

    WebAppLoadRunnable(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final void run() {
        if(owner.webAppView != null) {
			owner.webAppView.setSideMenuRows(owner.sidemenuItems);
		}
        return;
    }
}
