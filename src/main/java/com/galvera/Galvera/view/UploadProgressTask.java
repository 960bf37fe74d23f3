/*
 * Updates the upload progress bar on the main thread, entering upload mode first if needed. The
 * progress is scaled by 100 and rounded, so 0.42 becomes 42.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.communication.upload.UploadSession;

final class UploadProgressTask implements Runnable {

    final UploadSession event;
    final TopBar        topBar;

    UploadProgressTask(final TopBar topBar, UploadSession event) {
        this.topBar = topBar;
        this.event  = event;
    }

    @Override
    public void run() {
        if(!topBar.uploading) {
            // ShowUploadStateTask is only queued here and runs after this task, so this tick is
            // skipped if the upload layout is not yet visible.
            topBar.showUploadState();
        }
        if(topBar.uploadLayout != null && topBar.uploadLayout.getParent() != null && topBar.uploadLayout.getVisibility() == View.VISIBLE) {
            topBar.uploadProgressBar.setProgress((int)Math.round(event.getProgress() * 100.0));
        }
    }
}
