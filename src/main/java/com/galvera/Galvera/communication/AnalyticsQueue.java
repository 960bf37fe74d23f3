/*
 * Queues analytics events by batch id and hands them to AnalyticsDispatcher on a timer thread.
 * addEvent groups events into pendingEvents and starts a 30-second flush timer. flush sends the
 * pending batches, and also the batches in failedEvents when called with fromError true.
 * mergeEvent collects batches into failedEvents and counts their tries. The static initializer
 * calls restoreFailedEvents, which replays events saved in failed_analytics_events.json through
 * addEvent and then deletes the file.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEventBatch;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public final class AnalyticsQueue {

    /**
     * Batches waiting to be sent, keyed by batch id; set to null by each flush that sends them and
     * recreated by addEvent.
     */
    private static HashMap<String, AnalyticsEventBatch> pendingEvents = null;

    /**
     * Batches given to mergeEvent; flush sends them only when fromError is true.
     */
    private static HashMap<String, AnalyticsEventBatch> failedEvents = null;

    private static Timer flushTimer = null;

    /**
     * A single Timer thread runs all sends, so dispatches happen one at a time in the order they
     * were scheduled.
     */
    private static Timer sendTimer = null;

    /**
     * While true, the automatic and size-triggered flushes stop and restoreFailedEvents skips the
     * file; restoreFailedEvents and enable set it back to false.
     */
    private static boolean disabled = false;

    private static String sessionId = null;

    /**
     * Each name is passed to AnalyticsTarget.valueOf, so every constant here needs a same-named
     * AnalyticsTarget constant.
     */
    public static enum Destination {
        WEB,
        DEVICE;
    }

    static {
        restoreFailedEvents();
    }

    // Sends the pending events to the web once 30 or more are queued.
    private static boolean flushIfFull() {
        // Counts events across all batches: ids "a" with 20 events and "b" with 10 give 30, which
        // triggers a flush.
        if (pendingEvents != null && !disabled) {
            int count = 0;
            for (String key : pendingEvents.keySet()) {
                AnalyticsEventBatch eventBatch = pendingEvents.get(key);
                if (eventBatch != null && eventBatch.events != null) {
                    count += eventBatch.events.size();
                }
            }
            if (count >= 30) {
                flush(Destination.WEB, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed-rate flush every 30 seconds, first run 30 seconds after start; does nothing when the
     * timer is already running.
     */
    private static void startFlushTimer() {
        if (flushTimer == null) {
            Timer timer = new Timer();
            flushTimer = timer;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    AnalyticsQueue.flush(Destination.WEB, false);
                }
            }, 30000, 30000);
        }
    }

    private static void stopFlushTimer() {
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
    }

    /**
     * The map is copied and emptied before scheduling, so events added afterwards go into new
     * batches and the zero-delay task sends only the snapshot.
     */
    private static void sendBatches(final Destination dest, HashMap<String, AnalyticsEventBatch> map) {
        final HashMap hashMap = (HashMap) map.clone();
        map.clear();
        if (sendTimer == null) {
            sendTimer = new Timer();
        }
        sendTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                AnalyticsDispatcher.dispatch(AnalyticsTarget.valueOf(dest.name()), hashMap);
            }
        }, 0);
    }

    public static void newSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static HashMap<String, Object> getDeviceInfo() {
        HashMap<String, Object> deviceMap = new HashMap<>();
        // deviceId is omitted when the Android ID is "unknown".
        if (!DeviceIds.getAndroidId().equals("unknown")) {
            deviceMap.put("deviceId", DeviceIds.getHashedAndroidId());
        }
        deviceMap.put("macAddress", DeviceIds.getMacAddress());
        deviceMap.put("androidSerialId", DeviceIds.getSerialId());
        deviceMap.put("odin1", DeviceIds.getOdin1Id());
        deviceMap.put("telephonyId", DeviceIds.getTelephonyId());
        deviceMap.put("openUdid", DeviceIds.getOpenUdid());
        deviceMap.put("platform", "android");
        deviceMap.put("deviceType", DeviceUtils.getScreenLayout());
        deviceMap.put("connectionType", DeviceUtils.isWifiConnected() ? "wifi" : "cellular");
        deviceMap.put("androidVersion", DeviceUtils.getOsVersion());
        deviceMap.put("androidModel", DeviceUtils.getDeviceModel());
        deviceMap.put("apiVersion", "1");
        deviceMap.put("sdkVersion", "1561");
        return deviceMap;
    }

    /**
     * Increments tries, then, if a failed batch with the same id exists, appends only the incoming
     * events to it and keeps the stored batch's tries value; a new id stores the batch itself.
     */
    public static synchronized void mergeEvent(AnalyticsEventBatch eventBatch) {
        if (eventBatch != null) {
            int num = eventBatch.tries;
            eventBatch.tries = num + 1;
            if (failedEvents == null) {
                failedEvents = new HashMap<>();
            }
            if (failedEvents != null) {
                if (failedEvents.get(eventBatch.id) != null) {
                    AnalyticsEventBatch eventBatch2 = failedEvents.get(eventBatch.id);
                    for (Object item : eventBatch.events) {
                        eventBatch2.addEvent((AnalyticsEvent) item);
                    }
                    return;
                }
                failedEvents.put(eventBatch.id, eventBatch);
            }
        }
    }

    /**
     * Starts the timer on first use unless disabled, appends to the id's batch (creating the batch
     * if needed) and may flush at once through flushIfFull.
     */
    public static synchronized void addEvent(String id, AnalyticsEvent item) {
        if (flushTimer == null && !disabled) {
            startFlushTimer();
        }
        if (pendingEvents == null) {
            pendingEvents = new HashMap<>();
        }

        AnalyticsEventBatch eventBatch = null;

        if (pendingEvents != null && pendingEvents.containsKey(id)) {
            eventBatch = pendingEvents.get(id);
        }

        if (eventBatch == null) {
            eventBatch = new AnalyticsEventBatch(id);
            pendingEvents.put(id, eventBatch);
        }

        eventBatch.addEvent(item);

        flushIfFull();
    }

    /**
     * Null ids, lists and items are skipped; each item goes through the synchronized addEvent.
     */
    public static void addEvents(String id, ArrayList<AnalyticsEvent> arrayList) {
        if (id != null && arrayList != null) {
            for (AnalyticsEvent item : arrayList) {
                if (item != null) {
                    addEvent(id, item);
                }
            }
        }
    }

    private static void addBatches(ArrayList<AnalyticsEventBatch> arrayList) {
        if (arrayList.size() > 0) {
            for (AnalyticsEventBatch eventBatch : arrayList) {
                if (!(eventBatch == null || eventBatch.id == null || eventBatch.events == null)) {
                    addEvents(eventBatch.id, eventBatch.events);
                }
            }
        }
    }

    /**
     * With fromError true the failed batches also go out, as a separate dispatch from the pending
     * ones.
     */
    public static synchronized void flush(Destination destination, boolean fromError) {

        if (pendingEvents != null && pendingEvents.size() > 0) {
            sendBatches(destination, pendingEvents);
            pendingEvents.clear();
            pendingEvents = null;
        }
        if (fromError && failedEvents != null && failedEvents.size() > 0) {
            sendBatches(destination, failedEvents);
            failedEvents.clear();
            failedEvents = null;
        }
    }

    /**
     * Ensures a session id, then, unless disabled, turns each top-level key of the saved file into
     * a batch and requeues its events through addEvent; entries that are not objects are logged
     * and skipped. The file is deleted after reading even if parsing failed. When disabled, it
     * only starts the flush timer. Either way, disabled ends as false.
     */
    public static void restoreFailedEvents() {
        if (sessionId == null) {
            newSessionId();
        }
        JSONObject saved;
        if (!disabled) {
            String filePath = getFailedEventsPath();
            if (!(filePath == null || !FileStorage.exists(filePath))) {
                String read = FileStorage.readText(filePath, false);
                saved = null;
                try {
                    saved = new JSONObject(read);
                } catch (Exception e) {
                    new StringBuilder("Error reading event queue from device: ").append(e.getMessage());
                }

                if (saved != null) {
                    new StringBuilder("Read events from device: ").append(saved.toString());
                    ArrayList batches = new ArrayList();
                    Iterator iterator = saved.keys();
                    while (iterator.hasNext()) {
                        String eventPath = (String) iterator.next();
                        JSONObject pathData;
                        try {
                            pathData = saved.getJSONObject(eventPath);
                        } catch (Exception e) {
                            GalveraLog.error(new StringBuilder("Error getting pathData from events: ").append(e.getMessage()).toString());
                            continue;
                        }
                        batches.add(new AnalyticsEventBatch(eventPath, pathData));
                    }
                    if (batches.size() > 0) {
                        addBatches(batches);
                    }
                }
            }
            filePath = getFailedEventsPath();
            if (!(filePath == null || !FileStorage.exists(filePath))) {
                FileStorage.deleteFile(filePath);
            }
        } else if (disabled) {
            startFlushTimer();
        }
        disabled = false;
    }

    public static void disable() {
        disabled = true;
        stopFlushTimer();
    }

    /**
     * Sends everything, failed batches included, to the DEVICE destination; the stopped timer
     * restarts on the next addEvent.
     */
    public static void enable() {
        disabled = false;
        stopFlushTimer();
        flush(Destination.DEVICE, true);
    }

    public static String getFailedEventsPath() {
        return FileStorage.getExternalCacheRoot() + "/failed_analytics_events.json";
    }
}
