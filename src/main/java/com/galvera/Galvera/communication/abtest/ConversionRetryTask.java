/*
 * Timer task that re-posts a conversion through postConversion, using the test id held by the
 * wrapped ConversionTask.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class ConversionRetryTask extends TimerTask {
    final ConversionTask conversionTask;

    ConversionRetryTask(ConversionTask task) {
        this.conversionTask = task;
    }

    public final void run() {
        AbTestManager.postConversion(this.conversionTask.testId);
    }
}
