/*
 * Receives a finished login's token, expiry and scopes, or its error.
 */
package com.galvera.Galvera.communication.socialnetworks;

public interface LoginListener {
    public void onSuccess(SocialNetwork network, String token, long expiration, String scopes);
    public void onError(SocialNetwork network, Exception e);
}
