package com.galvera.Galvera.communication;

import java.util.TimerTask;

/**
 * The periodic flush of AnalyticsEventQueue: posts pending events and retries the failed ones.
 */
final class FlushTask extends TimerTask {
    FlushTask() {
    }

    public final void run() {
        AnalyticsEventQueue.flush(AnalyticsTarget.WEB, true);
    }
}
