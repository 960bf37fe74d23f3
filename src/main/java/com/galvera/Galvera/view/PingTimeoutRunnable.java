/*
 * When run, puts the layout in its splash state and shows the splash screen in PING_TIMEOUT state,
 * if that screen exists.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.view.splash.SplashState;

final class PingTimeoutRunnable implements Runnable
{
	final SocialView layout;
	
	PingTimeoutRunnable(SocialView layout)
	{
		this.layout = layout;
	}
	
	@Override
	public final void run()
	{
		layout.setState(ViewState.SPLASH_SCREEN);
		if (layout.splashScreen != null)
		{
			layout.splashScreen.show();
			layout.splashScreen.setState(SplashState.PING_TIMEOUT);
		}
	}
}
