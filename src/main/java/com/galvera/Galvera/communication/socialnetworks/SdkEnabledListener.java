/*
 * Receives whether the server reports the Facebook SDK as enabled.
 */
package com.galvera.Galvera.communication.socialnetworks;

public interface SdkEnabledListener {
    public void onResult(boolean sdkEnabled);
}
