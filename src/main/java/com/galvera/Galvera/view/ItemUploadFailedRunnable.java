/*
 * Main-thread task for a single failed item: shows the upload-failed text in the label and hides
 * the logo, upload area and action button, leaving componentState and uploading unchanged.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.R;

class ItemUploadFailedRunnable implements Runnable
{
    final TopBarView topBar;

    ItemUploadFailedRunnable(TopBarView topbar) {
        this.topBar = topbar;
    }

    public void run() {
        topBar.label.setVisibility(View.VISIBLE);
        topBar.label.setText(R.string.galvera_upload_failed_text);
        topBar.galveraLogo.setVisibility(View.GONE);
        topBar.uploadLayout.setVisibility(View.GONE);
        topBar.actionButton.setVisibility(View.GONE);
    }
}
