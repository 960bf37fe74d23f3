/*
 * Finishes an upload on the main thread: it clears the uploading flag, hides the progress area,
 * rebuilds the model from its saved JSON when it is null, and feeds the model back through
 * setModel to refresh the bar.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.data.TopBarConfig;

class UploadCompleteRunnable implements Runnable
{
    final TopBarView topBar;

    UploadCompleteRunnable(TopBarView topbar) {
        this.topBar = topbar;
    }

    public void run() {
        topBar.uploading = false;
        topBar.uploadLayout.setVisibility(View.GONE);
        if (topBar.model == null && topBar.modelJson != null) {
            topBar.model = new TopBarConfig(topBar.modelJson);
        }
        if (topBar.model != null) {
            synchronized (topBar.model) {
                topBar.setModel(topBar.model);
            }
        }
    }
}
