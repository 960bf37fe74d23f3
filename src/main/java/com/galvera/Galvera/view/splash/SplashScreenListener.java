/*
 * Callback the splash screen uses when retry is tapped.
 */
package com.galvera.Galvera.view.splash;

public interface SplashScreenListener {
    void onRetry();
}
