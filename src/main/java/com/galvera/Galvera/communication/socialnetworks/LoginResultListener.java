/*
 * Translates the Facebook activity's result code and reply bundle into LoginListener calls, always
 * naming FACEBOOK as the network.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class LoginResultListener implements ActivityResultListener {
    final LoginListener listener;

    LoginResultListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActivityResult(int resultCode, Intent requestData, Bundle replyData) {
        // RESULT_OK reads access_token, expires_at and scopes from the bundle, with a missing
        // expires_at read as 0. RESULT_CANCELED wraps the error string in an Exception. Any other
        // code is ignored, and the listener hears nothing.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                listener.onSuccess(SocialNetwork.FACEBOOK, replyData.getString("access_token"), replyData.getLong("expires_at"), replyData.getString("scopes"));
                break;
            }
            case Activity.RESULT_CANCELED: {
                listener.onError(SocialNetwork.FACEBOOK, new Exception(replyData.getString("error")));
                break;
            }
        }
    }
}
