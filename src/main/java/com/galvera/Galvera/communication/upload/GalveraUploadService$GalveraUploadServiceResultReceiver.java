/*
 * Carries results from GalveraUploadService back to the app. The service sends numbered codes, and
 * this receiver, running on the Handler given at construction, turns them into calls on the
 * UploadCallback: 1 is ignored, 2 passes on the HTTP status and body, 3 passes on bytes completed,
 * and 4 wraps the error message in a new Exception.
 */
package com.galvera.Galvera.communication.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadCallback;

class GalveraUploadService$GalveraUploadServiceResultReceiver extends ResultReceiver {
    private UploadCallback callback;
    private UploadItem item;

    public GalveraUploadService$GalveraUploadServiceResultReceiver(Handler handler, UploadItem item, UploadCallback callback) {
        super(handler);
        this.callback = callback;
        this.item = item;
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no callback, every result is dropped.
        if (this.callback != null) {
            switch (resultCode) {
                case 1:
                    // upload started, nothing to report
                    return;
                case 2:
                    this.callback.onResponse(resultData.getInt("status_code"), resultData.getString("response"));
                    return;
                case 3:
                    long bytesCompleted = resultData.getLong("bytes_completed");
                    resultData.getLong("bytes_total");
                    this.callback.onProgress(bytesCompleted);
                    return;
                case 4:
                    this.callback.onError(new Exception(resultData.getString("error")));
                    return;
                default:
                    return;
            }
        }
    }
}
