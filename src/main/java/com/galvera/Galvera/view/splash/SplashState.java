package com.galvera.Galvera.view.splash;

/**
 * What the splash screen shows: loading, a loaded page, a failed load or a ping timeout.
 */
public enum SplashState
{
    LOADING,
    SUCCESS,
    FAILED,
    PING_TIMEOUT;
}
