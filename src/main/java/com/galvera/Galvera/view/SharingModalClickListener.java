package com.galvera.Galvera.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * A tap on the transparent area around the sharing modal closes it as cancelled.
 */
final class SharingModalClickListener implements View.OnClickListener {
    final GalveraSharingModalActivity activity;

    SharingModalClickListener(GalveraSharingModalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finishWithResult(Activity.RESULT_CANCELED, new Bundle());
    }
}
