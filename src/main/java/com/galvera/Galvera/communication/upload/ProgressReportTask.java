package com.galvera.Galvera.communication.upload;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.TimerTask;

/**
 * Sends current progress data back to the result receiver.
 */
final class ProgressReportTask extends TimerTask {

    final Bundle bundle;
    final ResultReceiver receiver;
    final GalveraUploadService service;

    ProgressReportTask(final GalveraUploadService service, final ResultReceiver receiver,
            final Bundle bundle) {

        this.service = service;
        this.receiver = receiver;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        // Result code 3 carries progress data.
        this.receiver.send(3, this.bundle);
    }
}
