/*
 * Receives the single yes-or-no answer reported by fetchFacebookSdkEnabled.
 */
package com.galvera.Galvera.communication.socialnetworks;

public interface FacebookSdkCallback 
{
    void onResult(final boolean enabled);
}
