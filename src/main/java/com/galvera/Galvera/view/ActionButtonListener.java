package com.galvera.Galvera.view;

import android.app.Dialog;
import android.view.View;

/**
 * A button of an action list dialog. The cancel button cancels the dialog, whose cancel listener
 * reports the cancel index; any other button reports its own index and dismisses the dialog.
 */
final class ActionButtonListener implements View.OnClickListener {
    final ActionListDialog actionList;
    final boolean cancel;
    final Dialog dialog;
    final int index;
    final String text;

    ActionButtonListener(ActionListDialog actionList, boolean cancel, Dialog dialog, int index, String text) {
        this.actionList = actionList;
        this.cancel = cancel;
        this.dialog = dialog;
        this.index = index;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        if (this.cancel) {
            this.dialog.cancel();
            return;
        }
        if (this.actionList.listener != null) {
            this.actionList.listener.onIndexClicked(this.index);
        }
        this.dialog.dismiss();
    }
}
