/*
 * Creates and shows the dialog when run, storing it in DeviceUtils.dialog so repeated checks skip
 * building another.
 */
package com.galvera.Galvera.device;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {
    final AlertDialog.Builder builder;
    ShowDialogRunnable(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public final void run() {
        DeviceUtils.dialog = builder.create();
        DeviceUtils.dialog.show();
    }
}
