package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.AnalyticsEventBatch;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Buffers analytics events per API path, sends them on a timer or once 30 build up, and reloads
 * groups saved to a file at class load.
 */
public final class AnalyticsEventQueue {
    /**
     * Keyed by API path; each value is an AnalyticsEventBatch holding that path's events.
     */
    private static HashMap      pendingEvents   = null;
    /**
     * Holds groups that went back through mergeEventGroup; flush sends them only when
     * includeFailed is set.
     */
    private static HashMap      deliveredEvents = null;
    private static Timer        flushTimer      = null;
    private static Timer        sendTimer       = null;
    private static boolean      paused          = false;
    private static String       sessionId       = null;

    // Sends pending events to the web once the queue holds enough of them
    private static boolean flushIfFull()
    {
        if (pendingEvents != null && !paused) {
            int eventCount = 0;
            for (Object k : pendingEvents.keySet()) {
                AnalyticsEventBatch e = (AnalyticsEventBatch) pendingEvents.get(k);
                if (e != null) {
                    ArrayList eventList = e.events;
                    if (eventList != null)
                    {
                        eventCount += eventList.size();
                    }
                }
            }

            // The count spans all paths, e.g. 20 events on one path plus 10 on another triggers a
            // flush.
            if (eventCount >= 30) {
                flush(AnalyticsTarget.WEB, false);

                return true;
            }
        }
        return false;
    }

    private static void startFlushTimer() {
        if (flushTimer == null) {
            flushTimer = new Timer();
            // Flushes every 30 seconds, first after 30 seconds; started once and cancelled by
            // pause or resume.
            flushTimer.scheduleAtFixedRate(new FlushTask(), 30000L, 30000L);
        }
    }

    private static void stopFlushTimer() {
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
    }

    private static void queueSend(AnalyticsTarget target, HashMap eventGroup) {
        // Copy the group before clearing it
        HashMap eventGroupClone = (HashMap) eventGroup.clone();
        eventGroup.clear();

        // Create timer to schedule deliveries if not present
        if (sendTimer == null) {
            sendTimer = new Timer();
        }

        // Schedule sending of the events on separate thread
        sendTimer.schedule(new SendTask(target, eventGroupClone), 0);
    }

    public static void newSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static HashMap getDeviceInfo() {
        // Create object
        HashMap info = new HashMap();

        // Build device info
        if (!DeviceIds.getMacAddress().equals("unknown"))  {
            info.put("macAddress", DeviceIds.getMacAddress());
        }
        if (!DeviceIds.getAndroidId().equals("unknown"))              {
            info.put("deviceId", DeviceIds.getHashedAndroidId());
        }
        if (!DeviceIds.getSerialId().equals("unknown")) {
            info.put("androidSerialId", DeviceIds.getSerialId());
        }
        if (!DeviceIds.getOdin1Id().equals("unknown"))           {
            info.put("odin1", DeviceIds.getOdin1Id());
        }
        if (!DeviceIds.getTelephonyId().equals("unknown"))        {
            info.put("telephonyId", DeviceIds.getTelephonyId());
        }
        if (!DeviceIds.getOpenUdid().equals("unknown")) {
            info.put("openUdid", DeviceIds.getOpenUdid());
        }
        info.put("platform", "android");
        info.put("deviceType", DeviceUtils.getScreenLayout());
        info.put("connectionType", DeviceUtils.isWifiConnected() ? "wifi" : "cellular");
        info.put("androidVersion", DeviceUtils.getOsVersion());
        info.put("androidModel", DeviceUtils.getDeviceModel());
        info.put("apiVersion", "1");
        info.put("sdkVersion", "1210");

        // Return created object
        return info;
    }

    public static synchronized void mergeEventGroup(AnalyticsEventBatch eventGroup) {
        if (eventGroup != null) {
            // Increase attempts count
            eventGroup.tries++;

            if (deliveredEvents == null) deliveredEvents = new HashMap();

            if (deliveredEvents != null) {
                // Only one group per key is kept; later events for the key are added to the first
                // group, whose attempt count stays as it was.
                if (deliveredEvents.get(eventGroup.id) != null) {
                    // Merge with possible duplicates
                    final AnalyticsEventBatch existingGroup = (AnalyticsEventBatch)deliveredEvents.get(eventGroup.id);
                    // Add events to group
                    for (AnalyticsEvent newEvent : (ArrayList<AnalyticsEvent>)eventGroup.events) {
                        existingGroup.addEvent(newEvent);
                    }
                } else {
                    // Store previously failed events
                    deliveredEvents.put(eventGroup.id, eventGroup);
                }
            }
        }
    }

    public static synchronized void queueEvent(final String apiPath, final AnalyticsEvent event) {
        // Start flush timer if not already started and we are not paused
        if (flushTimer == null && !paused) {
            startFlushTimer();
        }

        // Create pending events collection
        if (pendingEvents == null) pendingEvents = new HashMap();

        // We should have the queue now
        AnalyticsEventBatch eventGroup = null;

        // Initialize from existing group
        if (pendingEvents != null && pendingEvents.containsKey(apiPath)) {
            eventGroup = ((AnalyticsEventBatch)pendingEvents.get(apiPath));
        }

        // Create new one if needed
        if (eventGroup == null) {
            eventGroup = new AnalyticsEventBatch(apiPath);
            pendingEvents.put(apiPath, eventGroup);
        }

        // Add event to group
        eventGroup.addEvent(event);

        // JIC we exceeded limit, send all events
        flushIfFull();
    }

    public static void queueEvents(final String apiPath, final ArrayList events) {
        if (apiPath != null && events != null) {
            for (AnalyticsEvent newEvent : (ArrayList<AnalyticsEvent>) events) {
                if (newEvent != null) {
                    queueEvent(apiPath, newEvent);
                }
            }
        }
    }

    private static void restoreEvents(ArrayList restoredEvents) {
        if (restoredEvents != null && restoredEvents.size() > 0) {
            // Add restored events, that failed delivery before
            for (AnalyticsEventBatch eventGroup : (ArrayList<AnalyticsEventBatch>)restoredEvents) {
                // Groups with no key or no event list are skipped.
                if (eventGroup != null && eventGroup.id != null && eventGroup.events != null) {
                    // Re-queue restored events to be retried
                    queueEvents(eventGroup.id, eventGroup.events);
                }
            }
        }
    }

    public static synchronized void flush(AnalyticsTarget target, boolean includeFailed) {
        // Check for pending events and send them if there are some
        if (pendingEvents != null && pendingEvents.size() > 0) {
            queueSend(target, pendingEvents);
            // Clear pending references
            pendingEvents.clear();
            // Set to null so the next queueEvent makes a new map and no reference to sent events
            // remains.
            pendingEvents = null;
        }

        // Check for old failed events and send them too
        if (includeFailed && deliveredEvents != null && deliveredEvents.size() > 0) {
            queueSend(target, deliveredEvents);
            // Make sure old failed references are not kept in queue
            deliveredEvents.clear();
            deliveredEvents = null;
        }
    }

    public static void loadSavedEvents() {
        // Generate unique sessionId for all events in this runtime
        if (sessionId == null) {
            newSessionId();
        }

        // If queue is not paused
        if (!paused) {
            // Load possible old events on init
            String filePath = getEventFilePath();
            if (filePath != null) {
                if (FileStorage.exists(filePath)) {
                    // Read old queued events from the storage
                    String succesfullyRead = FileStorage.readText(filePath, false);
                    JSONObject deviceEventQueue = null;

                    // Convert to JSON object
                    try {
                        // A corrupt or unreadable file leaves the object null, so no events load
                        // but the file is still deleted below.
                        deviceEventQueue = new JSONObject(succesfullyRead);
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder("Error reading event queue from device: ");
                        sb.append(e.getMessage());
                        sb.toString();
                    }
                    if (deviceEventQueue != null) {
                        StringBuilder sb = new StringBuilder("Read events from device: ");
                        sb.append(deviceEventQueue.toString());
                        sb.toString();

                        // Create device events list
                        ArrayList deviceEventQueueList = new ArrayList();

                        // Parse all events from JSON object
                        Iterator<?> groupKeys = deviceEventQueue.keys();
                        while( groupKeys.hasNext() ) {
                            String key = (String)groupKeys.next();

                            JSONObject value = null;
                            try {
                                value = deviceEventQueue.getJSONObject(key);
                            } catch (Exception strE) {
                                StringBuilder sb2 = new StringBuilder("Error getting pathData from events: ");
                                sb2.append(strE.getMessage());
                                GalveraLog.error(sb2.toString());
                                // Continue looping
                                continue;
                            }

                            AnalyticsEventBatch event2 = new AnalyticsEventBatch(key, value);
                            deviceEventQueueList.add(event2);
                        }

                        // Check if we got any events and send them
                        if (deviceEventQueueList.size() > 0) {
                            // Restore restored events for sending
                            restoreEvents(deviceEventQueueList);
                        }
                    }
                }
                // Cleanup old queue file
                if (FileStorage.exists(getEventFilePath())) {
                    FileStorage.deleteFile(getEventFilePath());
                }
            }
        } else if (paused) {
            // Paused: restart the flush timer
            startFlushTimer();
        }

        // Always ends unpaused.
        paused = false;
    }

    public static void pause() {
        paused = true;
        stopFlushTimer();
    }

    public static void resume() {
        paused = false;
        // Cancels the timer and pushes pending and earlier failed events to DEVICE; it does not
        // restart the timer, which the next queueEvent does.
        stopFlushTimer();
        flush(AnalyticsTarget.DEVICE, true);
    }

    public static String getEventFilePath() {
        StringBuilder sb = new StringBuilder(FileStorage.getAnalyticsDir());
        sb.append("/");
        sb.append("failed_analytics_events.json");
        return sb.toString();
    }

    // Load old events for sending at class initialization
    static {
        // Runs on first use of the class, so file reads happen on whatever thread touches it
        // first.
        loadSavedEvents();
    }
}
