/*
 * Buffers analytics events in memory, grouped by name, and hands them to timer threads for
 * sending. addEvent creates or extends a group in pendingEvents and starts a repeating 30-second
 * flush timer when not paused. It also starts a web send once the number of queued events reaches
 * the threshold. sendPendingEvents moves pending groups, and retry groups when asked, into a
 * one-shot task on sendTimer, while failed groups come back through storeRetryEvent into
 * retryEvents. The class initializer requeues groups saved in the failed-events JSON file and
 * deletes that file, and pause and resume control flushing through the shared paused flag.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.AnalyticsEventGroup;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.DeviceIdentifiers;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

public final class AnalyticsEventQueue
{
    /**
     * Maps a group name to its AnalyticsEventGroup. It is created lazily by addEvent and set back
     * to null after each send, so every reader checks for null first.
     */
    private static HashMap pendingEvents = null;
    /**
     * Holds failed groups keyed by group name until a send is made with shouldSendRetry true. It
     * is null again after such a send.
     */
    private static HashMap retryEvents = null;

    /**
     * Null means no flush timer is running, and startFlushTimer relies on that to avoid starting a
     * second one.
     */
    private static Timer flushTimer = null;
    /**
     * Created once and kept. A Timer runs its tasks one after another on a single background
     * thread, so sends queued here never overlap.
     */
    private static Timer sendTimer = null;

    /**
     * Set by pause. While it is true, flushIfFull sends nothing and addEvent does not start the
     * flush timer.
     */
    private static boolean paused = false;
    private static String sessionId = null;

    static {
        // Runs on first use of the class, while paused is still false, so a session id exists and
        // saved events are requeued before any other method runs.
        loadFailedEvents();
    }

    // Sends the pending events to the web once 30 or more are queued.
    private static boolean flushIfFull() {
        // A paused or empty queue reports false without counting.
        if (pendingEvents == null || paused) {
            return false;
        }
        // Counts events, not groups. Three groups of 10 events give 30 and trigger a send, while
        // 29 groups of one event each do not.
        int totalEvents = 0;
        Iterator<String> iterator = pendingEvents.keySet().iterator();
        while (iterator.hasNext())
        {
            String groupId = iterator.next();
            AnalyticsEventGroup eventGroup = (AnalyticsEventGroup) pendingEvents.get(groupId);
            if (eventGroup != null) {
                ArrayList eventsArray = eventGroup.events;
                if (eventsArray != null) {
                    totalEvents += eventsArray.size();
                }
            }
        }

        if (totalEvents >= 30) {
            // Retry groups are left out of this send, and the send sets pendingEvents to null.
            sendPendingEvents(EventTarget.WEB, false);
            return true;
        }

        return false;
    }

    /**
     * Both the first run and each repeat are 30000 ms apart, so the first timed flush comes 30 s
     * after the timer starts.
     */
    private static void startFlushTimer() {
        if (flushTimer == null) {
            flushTimer = new Timer();
            flushTimer.scheduleAtFixedRate(new FlushTimerTask(), 30000L, 30000L);
        }
    }

    private static void stopFlushTimer() {
        if (flushTimer != null) {
            // cancel ends the timer thread and purge drops the cancelled tasks. Nulling the field
            // lets startFlushTimer build a new Timer, because a cancelled Timer cannot schedule
            // again.
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
    }

    private static void scheduleSend(EventTarget targetType, HashMap events) {
        // The clone is a shallow copy of the map, taken before clearing, so the send task keeps
        // the groups while the live map is emptied.
        HashMap eventsCopy = (HashMap) events.clone();
        events.clear();
        if (sendTimer == null) {
            sendTimer = new Timer();
        }
        // A delay of 0 runs the task as soon as the timer thread is free.
        sendTimer.schedule(new SendEventsTask(targetType, eventsCopy), 0);
    }

    public static void generateSessionId() {
        // Makes a new random UUID string on every call. The static initializer calls this only
        // when no id exists yet.
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Builds a new map on each call. An identifier equal to "unknown" is left out, while the
     * platform, device, connection and version keys are always present.
     */
    public static HashMap buildDeviceParams() {
        HashMap deviceParams = new HashMap();

        if (!DeviceIdentifiers.getMacAddress().equals("unknown")) {
            deviceParams.put("macAddress", DeviceIdentifiers.getMacAddress());
        }

        if (!DeviceIdentifiers.getAndroidId().equals("unknown")) {
            deviceParams.put("deviceId", DeviceIdentifiers.getDeviceId());
        }

        if (!DeviceIdentifiers.getSerialId().equals("unknown")) {
            deviceParams.put("androidSerialId", DeviceIdentifiers.getSerialId());
        }

        if (!DeviceIdentifiers.getOdin1().equals("unknown")) {
            deviceParams.put("odin1", DeviceIdentifiers.getOdin1());
        }

        if (!DeviceIdentifiers.getTelephonyId().equals("unknown")) {
            deviceParams.put("telephonyId", DeviceIdentifiers.getTelephonyId());
        }

        if (!DeviceIdentifiers.getOpenUdid().equals("unknown")) {
            deviceParams.put("openUdid", DeviceIdentifiers.getOpenUdid());
        }

        deviceParams.put("platform", "android");
        deviceParams.put("deviceType", DeviceInfo.getDeviceType());
        // Any state where isWifiConnected is false is reported as cellular.
        deviceParams.put("connectionType", DeviceInfo.isWifiConnected() ? "wifi" : "cellular");
        deviceParams.put("androidVersion", DeviceInfo.getAndroidVersion());
        deviceParams.put("androidModel", DeviceInfo.getDeviceModel());
        deviceParams.put("apiVersion", "1");
        deviceParams.put("sdkVersion", "1230");

        return deviceParams;
    }

    // Merges a failed group into an already queued retry group of the same name, or queues it.
    public static void storeRetryEvent(AnalyticsEventGroup failedEvent) {
        if (failedEvent == null) {
            return;
        }

        // When the group is merged into an existing one, only its events are copied over, and the
        // queued group keeps its own retryCount.
        failedEvent.retryCount++;
        AnalyticsEventGroup queuedEventGroup = null;
        if (retryEvents == null) {
            retryEvents = new HashMap();
        }

        if (retryEvents != null) {
            HashMap hashMap = retryEvents;
            queuedEventGroup = null;
            // Groups are matched by name, so two failures of the same group end up as one entry.
            if (hashMap.get(failedEvent.name) != null) {
                queuedEventGroup = (AnalyticsEventGroup) retryEvents.get(failedEvent.name);
            }
        }

        if (queuedEventGroup != null)
        {
            ArrayList<AnalyticsEvent> failedEvents = failedEvent.events;
            for (AnalyticsEvent event : failedEvents) {
                queuedEventGroup.addEvent(event);
            }
        }
        else if (retryEvents != null) {
            retryEvents.put(failedEvent.name, failedEvent);
        }
    }

    public static void addEvent(String groupId, AnalyticsEvent event) {
        // The timer starts only when none is running and the queue is not paused. After pause
        // stops it, the first add after resuming starts it again.
        if (flushTimer == null && !paused) {
            startFlushTimer();
        }

        // Needed because every send leaves pendingEvents null.
        if (pendingEvents == null) {
            pendingEvents = new HashMap();
        }

        AnalyticsEventGroup queuedEventGroup = null;
        if (pendingEvents != null && pendingEvents.containsKey(groupId)) {
            queuedEventGroup = (AnalyticsEventGroup) pendingEvents.get(groupId);
        }

        if (queuedEventGroup == null)
        {
            queuedEventGroup = new AnalyticsEventGroup(groupId);
            pendingEvents.put(groupId, queuedEventGroup);
        }
        queuedEventGroup.addEvent(event);
        // Checked after every add, so the event that brings the total to 30 sends at once instead
        // of waiting for the timer.
        flushIfFull();
    }

    public static void addEvents(String groupId, ArrayList events) {
        if (groupId == null || events == null) {
            return;
        }
        for (AnalyticsEvent event: (ArrayList<AnalyticsEvent>) events) {
            AnalyticsEvent nonNullEvent = event;

            // Null entries are skipped. Because each event goes through addEvent, a list of 65
            // events sends at the 30th and the 60th and leaves 5 queued.
            if (nonNullEvent != null) {
                addEvent(groupId, nonNullEvent);
            }
        }
    }

    private static void restoreEvents(ArrayList events) {
        if (events == null || events.size() <= 0) {
            return;
        }
        for (AnalyticsEventGroup eventGroup: (ArrayList<AnalyticsEventGroup>) events) {
            AnalyticsEventGroup nonNullGroup = eventGroup;
            // Groups without a name or an event list are dropped. The rest are queued again as new
            // pending events, not as retries.
            if (nonNullGroup != null && nonNullGroup.name != null && nonNullGroup.events != null) {
                addEvents(nonNullGroup.name, nonNullGroup.events);
            }
        }
    }

    /**
     * Pending groups are sent whenever there are any, but retry groups only when shouldSendRetry
     * is true. The size-triggered flush passes false, while resume passes true.
     */
    public static void sendPendingEvents(EventTarget targetType, boolean shouldSendRetry) {
        if (pendingEvents != null && pendingEvents.size() > 0) {
            scheduleSend(targetType, pendingEvents);
            pendingEvents.clear();
            // Nulling resets the queue, so the next addEvent builds a new map.
            pendingEvents = null;
        }

        if (shouldSendRetry && retryEvents != null && retryEvents.size() > 0) {
            scheduleSend(targetType, retryEvents);
            retryEvents.clear();
            retryEvents = null;
        }
    }

    // Queues the events stored in the failed events file again and deletes the file.
    public static void loadFailedEvents() {
        JSONObject eventsJSON = null;

        // An existing session id is kept, so calling this again does not start a new session.
        if (sessionId == null) {
            generateSessionId();
        }
        // When not paused, the file is read as one JSON object whose keys are group names. When
        // paused, only the flush timer is started.
        if (!paused) {
            String failedEventsPath = getFailedEventsPath();
            if (failedEventsPath != null && FileStorage.fileExists(failedEventsPath)) {
                String eventsData = FileStorage.readFile(failedEventsPath, false);
                try {
                    // Content that cannot be parsed leaves eventsJSON null, so nothing is
                    // restored, but the file is still deleted below.
                    eventsJSON = new JSONObject(eventsData);
                }
                catch (Exception e) {
                    new StringBuilder("Error reading event queue from device: ").append(e.getMessage()).toString();
                }
                if (eventsJSON != null) {
                    new StringBuilder("Read events from device: ").append(eventsJSON.toString()).toString();
                    ArrayList eventGroups = new ArrayList();
                    for (Iterator sessionIterator = eventsJSON.keys(); sessionIterator.hasNext();)
                    {
                        String groupName = (String) sessionIterator.next();

                        JSONObject pathData = null;
                        try {
                            // A key whose value is not a JSON object is skipped, and the remaining
                            // keys still load.
                            pathData = eventsJSON.getJSONObject(groupName);
                        } catch (Exception e) {
                            GalveraLog.error(new StringBuilder("Error getting pathData from events: ").append(e.getMessage()).toString());
                            continue;
                        }
                        eventGroups.add(new AnalyticsEventGroup(groupName, pathData));
                    }

                    if (eventGroups.size() > 0) {
                        restoreEvents(eventGroups);
                    }
                }

            }
            // The file is deleted whether or not its contents parsed, so the same file is never
            // read twice.
            failedEventsPath = getFailedEventsPath();
            if (failedEventsPath != null && FileStorage.fileExists(failedEventsPath)) {
                FileStorage.deleteFile(failedEventsPath);
            }
        }
        else if (paused)
        {
            startFlushTimer();
        }
        // Clears the pause in both branches, so this call also works as a resume that sends
        // nothing.
        paused = false;
    }

    public static void pause() {
        // Events added while paused still queue, but neither the size check nor the timer sends
        // them.
        paused = true;
        stopFlushTimer();
    }

    public static void resume() {
        paused = false;
        // The flush timer is stopped here, not restarted. Everything queued, including retries,
        // goes to the DEVICE target at once.
        stopFlushTimer();
        sendPendingEvents(EventTarget.DEVICE, true);
    }

    public static String getFailedEventsPath() {
        // The same path is used for reading and for deleting in loadFailedEvents.
        return FileStorage.getDataDirectory() + "/" + "failed_analytics_events.json";
    }
}
