/*
 * Runnable posted by SocialView after a failed page load; switches the splash to its failed state
 * and shows it.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.view.splash.SplashState;

final class PageFailedTask implements Runnable {
	final SocialView owner;
	
	PageFailedTask(SocialView instance) {
		this.owner = instance;
	}
	
	public final void run() {
		this.owner.splashScreen.setState(SplashState.FAILED);
		this.owner.splashScreen.show();
		return;
	}
}
