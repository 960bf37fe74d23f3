/*
 * Stand-in for the Facebook SDK's com.facebook.SessionLoginBehavior (see Session: not the real SDK).
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
