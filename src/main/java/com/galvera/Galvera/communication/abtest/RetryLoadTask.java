/*
 * Timer task that restarts a test load through loadTests, which does nothing while loading is
 * true.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class RetryLoadTask extends TimerTask {
    final TestsLoadCallback loadTask;

    RetryLoadTask(TestsLoadCallback task) {
        this.loadTask = task;
    }

    public final void run() {
        AbTestManager.loadTests();
    }
}
