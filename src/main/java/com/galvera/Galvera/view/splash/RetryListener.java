/*
 * Callback that SplashScreenView invokes when its retry button is tapped.
 */
package com.galvera.Galvera.view.splash;

public interface RetryListener {
	void onRetry();
}
