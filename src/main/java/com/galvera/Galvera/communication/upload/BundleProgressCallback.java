package com.galvera.Galvera.communication.upload;

import android.os.Bundle;

import com.galvera.Galvera.communication.http.ResponseHandler;

/**
 * A callback that will fire service side progress uupdates.
 */
final class BundleProgressCallback implements ResponseHandler {

    final Bundle bundle;
    final GalveraUploadService service;

    BundleProgressCallback(final GalveraUploadService service, final Bundle bundle) {

        this.service = service;
        this.bundle = bundle;
    }

    public final void onProgress(final long bytes) {
        // This only records the latest byte count in the shared bundle. ProgressReportTask sends
        // it on its own schedule.
        this.bundle.putLong("bytes_completed", bytes);
    };

    public final void onSuccess(final Object data) {

    }

    public final void onFailure(final Exception ex) {

    };
}
