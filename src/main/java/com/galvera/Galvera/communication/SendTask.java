package com.galvera.Galvera.communication;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Hands one flushed copy of the queue to AnalyticsDispatcher on the send timer's thread.
 */
final class SendTask extends TimerTask {
    private final AnalyticsTarget target;
    private final HashMap eventGroups;

    SendTask(AnalyticsTarget target, HashMap eventGroups) {
        this.target = target;
        this.eventGroups = eventGroups;
    }

    public final void run() {
        AnalyticsDispatcher.dispatch(this.target, this.eventGroups);
    }
}
