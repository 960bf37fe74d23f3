package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.ApiCallback;

import java.util.Timer;

/**
 * Reply to a posted conversion. A failed post is sent again after 5 seconds, until one succeeds.
 */
final class ConversionTask implements ApiCallback {
    final String testId;

    ConversionTask(String testId) {
        this.testId = testId;
    }

    public final void onSuccess(Object result) {
    }

    public final void onFailure(Exception e) {
        new Timer().schedule(new ConversionRetryTask(this), 5000);
    }

    public final void onProgress(long bytes) {
    }
}
