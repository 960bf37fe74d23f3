/*
 * Shows the upload-failed text in the top bar label and hides the logo, upload layout and action
 * button. It leaves componentState and the uploading flag unchanged.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.R;

final class ItemUploadFailedTask implements Runnable {

    final TopBar topBar;

    ItemUploadFailedTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.label.setVisibility(View.VISIBLE);
        topBar.label.setText(R.string.galvera_upload_failed_text);
        topBar.logoView.setVisibility(View.GONE);
        topBar.uploadLayout.setVisibility(View.GONE);
        topBar.actionButton.setVisibility(View.GONE);
    }
}
