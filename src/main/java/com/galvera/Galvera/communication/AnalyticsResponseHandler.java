package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.StringListener;
import com.galvera.Galvera.data.AnalyticsEventBatch;
import com.galvera.Galvera.device.GalveraLog;

/**
 * Reply to one posted event group. A failed post puts the group back into the queue's failed
 * groups (counting the attempt), to be sent again with the next flush that includes them.
 */
final class AnalyticsResponseHandler implements StringListener {
    private final AnalyticsEventBatch eventGroup;

    AnalyticsResponseHandler(AnalyticsEventBatch eventGroup) {
        this.eventGroup = eventGroup;
    }

    public final void onSuccess(Object result) {
    }

    public final void onFailure(Exception e) {
        GalveraLog.warning("Sending analytics events failed: " + e.getMessage());
        AnalyticsEventQueue.mergeEventGroup(this.eventGroup);
    }

    public final void onProgress(long bytes) {
    }
}
