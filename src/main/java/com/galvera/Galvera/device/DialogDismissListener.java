/*
 * Clears DeviceUtils.dialog on dismiss so a later check can show the warning again.
 */
package com.galvera.Galvera.device;

import android.content.DialogInterface;

final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final void onDismiss(DialogInterface dialog) {
        DeviceUtils.dialog = null;
    }
}
