/*
 * Switches the top bar to the UPLOAD component state on the main thread; showUploadState posts it.
 */
package com.galvera.Galvera.view;

final class ShowUploadStateTask implements Runnable {

    final TopBar topBar;

    ShowUploadStateTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.setComponentState(ComponentState.UPLOAD);
    }
}
