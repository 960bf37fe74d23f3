/*
 * Posted to the UI thread by PingTask on an unanswered ping: sets the owner to SPLASH_SCREEN and
 * shows the splash in its ping timeout state.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.view.splash.SplashState;

final class PingTimeoutTask implements Runnable {
	final SocialView owner;
	
	PingTimeoutTask(SocialView instance) {
		this.owner = instance;
	}
	
	public final void run() {
		this.owner.setState(ViewState.SPLASH_SCREEN);
		if(this.owner.splashScreen != null) {
			this.owner.splashScreen.show();
			this.owner.splashScreen.setState(SplashState.PING_TIMEOUT);
		}
		return;
	}
}
