/*
 * Applies one progress event on the main thread, entering upload mode first if needed. The
 * progress is written only while the upload area is attached and visible, multiplied by 100 and
 * rounded, e.g. 0.424 gives 42.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.communication.upload.UploadSession;

class UploadProgressRunnable implements Runnable {
    final UploadSession event;
    final TopBarView topBar;

    UploadProgressRunnable(TopBarView topbar, UploadSession event) {
        this.topBar = topbar;
        this.event = event;
    }

    public void run() {
        if (!topBar.uploading) {
            topBar.showUploadProgress();
        }
        if (topBar.uploadLayout != null && topBar.uploadLayout.getParent() != null
                && topBar.uploadLayout.getVisibility() == View.VISIBLE) {
            topBar.uploadProgress.setProgress((int) Math.round(event.getProgress() * 100));
        }
    }
}
