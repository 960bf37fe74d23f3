/*
 * Leaves upload mode on the main thread after a session completes, then reapplies the stored
 * model, rebuilding it from modelJson when it is null.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.data.TopBarConfig;

final class UploadCompletedTask implements Runnable {

    final TopBar topBar;

    UploadCompletedTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.uploading = false;
        topBar.uploadLayout.setVisibility(View.GONE);

        // restore the model from its json copy if needed
        if(topBar.model == null && topBar.modelJson != null){
                topBar.model = new TopBarConfig(topBar.modelJson);
        }

        if(topBar.model != null) {
            synchronized(topBar.model) {
                // updateModel posts a new RefreshTopBarTask; with uploading now false, that task
                // switches the center back to a label or logo.
                topBar.updateModel(topBar.model);
            }
        }
    }
}
