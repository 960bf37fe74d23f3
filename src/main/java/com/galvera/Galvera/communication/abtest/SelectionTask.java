package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.ApiCallback;

import java.util.Timer;

/**
 * Reply to a posted selection. A failed post is sent again after 5 seconds, until one succeeds.
 */
final class SelectionTask implements ApiCallback {
    final String testId;
    final String selection;

    SelectionTask(String testId, String selection) {
        this.testId = testId;
        this.selection = selection;
    }

    public final void onSuccess(Object result) {
    }

    public final void onFailure(Exception e) {
        new Timer().schedule(new SelectRetryTask(this), 5000);
    }

    public final void onProgress(long bytes) {
    }
}
