/*
 * Posted by SocialView.showPingTimeout; it puts the view back in SPLASH_SCREEN, then shows the
 * splash and overrides its LOADING state with PING_TIMEOUT.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.view.splash.SplashState;

final class SplashTimeoutTask implements Runnable
{
	final SocialView socialView;
	
	SplashTimeoutTask(SocialView socialView)
	{
		this.socialView = socialView;
	}

	public void run()
	{
		this.socialView.setState(ViewState.SPLASH_SCREEN);
		
		if(this.socialView.splashScreen != null)
		{
			this.socialView.splashScreen.show();
			this.socialView.splashScreen.setState(SplashState.PING_TIMEOUT);
		}
	}
}
