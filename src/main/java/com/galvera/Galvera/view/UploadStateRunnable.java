/*
 * Switches the bar to its upload state on the main thread; it is posted by showUploadProgress.
 */
package com.galvera.Galvera.view;

class UploadStateRunnable implements Runnable
{
    final TopBarView topBar;

    UploadStateRunnable(TopBarView topbar) {
        this.topBar = topbar;
    }

    public void run() {
        topBar.setComponentState(TopBarItem.UPLOAD);
    }
}
