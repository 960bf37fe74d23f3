/*
 * Stand-in for the Facebook SDK's com.facebook.AccessTokenSource (see Session: not the real SDK).
 */
package com.facebook;

public enum AccessTokenSource {
    NONE, FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_NATIVE, WEB_VIEW, TEST_USER, CLIENT_TOKEN
}
