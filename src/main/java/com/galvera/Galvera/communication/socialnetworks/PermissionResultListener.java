/*
 * Translates the Facebook activity's result into PermissionsListener calls, turning the granted
 * permission array into a list.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

import java.util.Arrays;

final class PermissionResultListener implements ActivityResultListener {
    final PermissionsListener listener;

    PermissionResultListener(PermissionsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActivityResult(int resultCode, Intent requestData, Bundle replyData) {
        // Any result code other than OK or CANCELED is ignored; a canceled result carries its
        // message under the "error" key.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                listener.onSuccess(Arrays.asList(replyData.getStringArray("permissions")));
                break;
            }
            case Activity.RESULT_CANCELED: {
                listener.onError(new Exception(replyData.getString("error")));
                break;
            }
        }
    }
}
