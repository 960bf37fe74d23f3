/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookOperationCanceledException (see Session:
 * not the real SDK): what a cancelled login or permission dialog reports.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
