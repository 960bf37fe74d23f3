/*
 * Runnable posted by SocialView after a page loads; marks the splash successful, then hides it.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.view.splash.SplashState;

final class PageSucceededTask implements Runnable {
	final SocialView owner;
	
	PageSucceededTask(SocialView instance) {
		this.owner = instance;
	}
	
	public final void run() {
		this.owner.splashScreen.setState(SplashState.SUCCESS);
		this.owner.splashScreen.hide();
		return;
	}
}
