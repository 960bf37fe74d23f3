/*
 * Timer task that re-posts a selection, taking the test id and variant from the wrapped
 * SelectionTask.
 */
package com.galvera.Galvera.communication.abtest;

import java.util.TimerTask;

final class SelectRetryTask extends TimerTask {
    final SelectionTask selectTask;

    SelectRetryTask(SelectionTask task) {
        this.selectTask = task;
    }

    public final void run() {
        AbTestManager.postSelection(this.selectTask.testId, this.selectTask.selection);
    }
}
