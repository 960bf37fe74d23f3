package com.galvera.Galvera.view;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * An action list dialog cancelled by back or an outside tap reports its cancel index, if it has
 * one.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ActionListDialog actionList;
    final Dialog dialog;

    DialogCancelListener(ActionListDialog actionList, Dialog dialog) {
        this.actionList = actionList;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.actionList.listener != null && this.actionList.model != null && this.actionList.model.cancelIndex >= 0) {
            this.actionList.listener.onIndexClicked(this.actionList.model.cancelIndex);
        }
    }
}
