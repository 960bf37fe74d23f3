package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.R;

/**
 * Replaces the upload view with a failure label and leaves upload mode, so a later upload or
 * refresh can switch the component state again.
 */
final class UploadFailedTask implements Runnable {

    final TopBar topBar;

    UploadFailedTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.setComponentState(ComponentState.LABEL);
        topBar.label.setVisibility(View.VISIBLE);
        topBar.label.setText(R.string.galvera_upload_failed_text);
        topBar.logoView.setVisibility(View.GONE);
        topBar.uploadLayout.setVisibility(View.GONE);
        topBar.actionButton.setVisibility(View.GONE);
    }
}
