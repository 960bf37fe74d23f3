package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.R;

/**
 * Shows a failure text where the centre would be and leaves upload mode, so a later upload or
 * config can switch the state again.
 */
class UploadFailedRunnable implements Runnable
{
    final TopBarView topBar;

    UploadFailedRunnable(TopBarView topbar) {
        this.topBar = topbar;
    }

    public void run() {
        topBar.setComponentState(TopBarItem.LABEL);
        topBar.label.setVisibility(View.VISIBLE);
        topBar.label.setText(R.string.galvera_upload_failed_text);
        topBar.galveraLogo.setVisibility(View.GONE);
        topBar.uploadLayout.setVisibility(View.GONE);
        topBar.actionButton.setVisibility(View.GONE);
    }
}
