/*
 * Stand-in for the Facebook SDK's com.facebook.SessionDefaultAudience (see Session: not the real SDK).
 */
package com.facebook;

public enum SessionDefaultAudience {
    NONE, ONLY_ME, FRIENDS, EVERYONE
}
