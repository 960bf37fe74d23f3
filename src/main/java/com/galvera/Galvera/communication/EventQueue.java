/*
 * Buffers analytics events in memory per event path and hands them to SendTask on a Timer thread.
 * addEvent starts a FlushTask timer and flushes to WEB once 30 events are queued across all paths.
 * storeEvent gathers batches into pendingQueues, which are sent only by a flush with
 * restoreFromDisk true. Loading the class reads failed_analytics_events.json, re-adds its batches
 * through addEvent and deletes the file. pause stops the timer, and resume sends both maps to
 * DEVICE.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.AnalyticsEventBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

public final class EventQueue {

	/**
	 * Maps event path to its batch. It is null until the first addEvent and set back to null after
	 * each non-empty flush.
	 */
	private static HashMap queues = null;
	/**
	 * Keyed by batch id.
	 */
	private static HashMap pendingQueues = null;
	private static Timer flushTimer = null;
	private static Timer sendTimer = null;
	private static boolean paused = false;
	private static String sessionId = null;

	static {
		loadQueuedEvents();
	}

	/**
	 * Counts events across all batches. At 30 or more, e.g. 18 on one path and 12 on another, it
	 * flushes to WEB and returns true. It returns false when paused or when no queue exists.
	 */
	private static boolean shouldFlushNow() {
		if (queues != null && !paused) {

			int eventCount = 0;
			Set queuesKeys = queues.keySet();
			Iterator i = queuesKeys.iterator();

			while (i.hasNext()) {
				Object key = i.next();
				AnalyticsEventBatch batch = (AnalyticsEventBatch) queues.get(key);

				if (batch == null) {
					continue;
				}

				ArrayList eventsList = batch.events;
				if (eventsList != null) {
					eventCount += eventsList.size();
				}
			}

			if (eventCount >= 30) {
				EventQueue.flush(AnalyticsTarget.WEB, false);
				return true;
			}

		}

		return false;
	}

	private static void startFlushTimer() {
		if (flushTimer == null) {
			flushTimer = new Timer();
			// First fires after 30 s and then every 30 s. The null check keeps a single timer
			// running.
			flushTimer.scheduleAtFixedRate(new FlushTask(), 30000, 30000);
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
	 * The map is cloned and then cleared, so SendTask gets a snapshot while callers start a fresh
	 * map. The clone is shallow, so the batch objects themselves are handed over. One send timer
	 * is reused and runs each task at once.
	 */
	private static void sendEvents(AnalyticsTarget target, HashMap queue) {
		HashMap copy = (HashMap) queue.clone();
		queue.clear();
		if (sendTimer == null) {
			sendTimer = new Timer();
		}
		sendTimer.schedule(new SendTask(target, copy), 0);
	}

	public static void resetSessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	public static String getSessionId() {
		return sessionId;
	}

	/**
	 * deviceId is added only when the Android id is not the literal "unknown". The other ids are
	 * put as returned.
	 */
	public static HashMap getDeviceParams() {
		HashMap params = new HashMap();
		if (!DeviceIds.getAndroidId().equals("unknown")) {
			params.put("deviceId", DeviceIds.getHashedAndroidId());
		}
		params.put("macAddress", DeviceIds.getMacAddress());
		params.put("androidSerialId", DeviceIds.getSerialId());
		params.put("odin1", DeviceIds.getOdin1Id());
		params.put("telephonyId", DeviceIds.getTelephonyId());
		params.put("openUdid", DeviceIds.getOpenUdid());
		params.put("platform", "android");
		params.put("deviceType", DeviceUtils.getScreenLayout());
		params.put("connectionType", DeviceUtils.isWifiConnected() ? "wifi" : "cellular");
		params.put("androidVersion", DeviceUtils.getOsVersion());
		params.put("androidModel", DeviceUtils.getDeviceModel());
		params.put("apiVersion", "1");
		params.put("sdkVersion", "1350");
		return params;
	}

	/**
	 * Each call first raises the batch's tries count. When a batch with the same id is already
	 * pending, its events are appended to the stored batch and the passed batch is not kept.
	 */
	public static synchronized void storeEvent(AnalyticsEventBatch event) {
		if (event == null) {
			return;
		}

		event.tries++;

		if (pendingQueues == null) {
			pendingQueues = new HashMap();
		}

		if (pendingQueues != null) {
			if (pendingQueues.get(event.id) != null) {
				AnalyticsEventBatch storedEvent = (AnalyticsEventBatch) pendingQueues.get(event.id);
				Iterator i = event.events.iterator();
				while (i.hasNext()) {
					storedEvent.addEvent((AnalyticsEvent) i.next());
				}
				return;
			}

			pendingQueues.put(event.id, event);
		}
	}

	/**
	 * Starts the timer unless paused and creates a batch for a new path. The threshold check may
	 * then flush right away, reentering this class lock.
	 */
	public static synchronized void addEvent(String eventPath, AnalyticsEvent eventData) {

		if (flushTimer == null && !paused) {
			startFlushTimer();
		}

		if (queues == null) {
			queues = new HashMap();
		}

		AnalyticsEventBatch eventFromQueue = null;

		if (queues != null) {
			if (queues.containsKey(eventPath)) {
				eventFromQueue = (AnalyticsEventBatch) queues.get(eventPath);
			}
		}

		if (eventFromQueue == null) {
			eventFromQueue = new AnalyticsEventBatch(eventPath);
			queues.put(eventPath, eventFromQueue);
		}

		eventFromQueue.addEvent(eventData);

		shouldFlushNow();

	}

	/**
	 * Null entries are skipped. Each event goes through addEvent, so 65 events into empty queues
	 * flush at the 30th and 60th, leaving 5 queued.
	 */
	public static void addEvents(String eventPath, ArrayList events) {

		if (eventPath == null || events == null) {
			return;
		}

		for (Iterator iterator = events.iterator(); iterator.hasNext();) {

			AnalyticsEvent event = null;
			Object object = iterator.next();

			if (object != null) {
				event = (AnalyticsEvent) object;
			}

			if (event != null) {

				EventQueue.addEvent(eventPath, event);
			}
		}
	}

	/**
	 * Batches with a null id or null event list are skipped.
	 */
	private static void restoreEvents(ArrayList events) {
		if (events != null && events.size() > 0) {
			Iterator i = events.iterator();

			while (i.hasNext()) {
				AnalyticsEventBatch batch = null;
				Object object = i.next();

				if (object != null) {
					batch = (AnalyticsEventBatch) object;
				}

				if (batch != null) {
					if (batch.id != null) {
						if (batch.events != null) {
							EventQueue.addEvents(batch.id, batch.events);
						}
					}

				}

			}
		}
	}

	/**
	 * Queued events are sent and dropped whenever the map is non-empty. Pending batches are sent
	 * only when restoreFromDisk is true.
	 */
	public static synchronized void flush(AnalyticsTarget target, boolean restoreFromDisk) {
		if (queues != null) {
			if (queues.size() > 0) {
				sendEvents(target, queues);
				queues.clear();
				queues = null;
			}
		}

		if (restoreFromDisk && pendingQueues != null) {
			if (pendingQueues.size() > 0) {
				sendEvents(target, pendingQueues);
				pendingQueues.clear();
				pendingQueues = null;
			}
		}
	}

	/**
	 * When not paused, a missing file leaves nothing to parse, so eventsObject stays null. When
	 * paused, it only restarts the flush timer. Either way paused ends false.
	 */
	public static void loadQueuedEvents() {

		if (sessionId == null) {
			resetSessionId();
		}

		if (!paused) {
			String eventFilePath = getQueueFilePath();
			String jsonEncodedEvents = null;
			JSONObject eventsObject = null;
			ArrayList eventQueuesFromDisk = new ArrayList();

			if (eventFilePath != null) {
				if (FileStorage.exists(eventFilePath)) {
					jsonEncodedEvents = FileStorage.readText(eventFilePath, false);
				}
			}

			try {
				eventsObject = new JSONObject(jsonEncodedEvents);
			} catch (Exception e) {
				new StringBuilder("Error reading event queue from device: ").append(e.getMessage()).toString();
			}

			if (eventsObject != null) {
				new StringBuilder("Read events from device: ").append(eventsObject.toString()).toString();
				Iterator i = eventsObject.keys();
				while (i.hasNext()) {
					String key = (String) i.next();
					JSONObject eventData = null;

					try {
						eventData = eventsObject.getJSONObject(key);
					} catch (Exception e) {
						GalveraLog.error(new StringBuilder("Error getting pathData from events: ").append(e.getMessage()).toString());
						continue;
					}

					// Each top-level key becomes a batch id, built from its JSON object.
					AnalyticsEventBatch eventDataQueue = new AnalyticsEventBatch(key, eventData);

					eventQueuesFromDisk.add(eventDataQueue);
				}

				if (eventQueuesFromDisk.size() > 0) {
					restoreEvents(eventQueuesFromDisk);
				}
			}

			// delete cache

			eventFilePath = getQueueFilePath();

			if (eventFilePath != null) {
				if (FileStorage.exists(eventFilePath)) {
					// Deleted even when parsing failed, so restored events now live only in memory
					// until sent.
					FileStorage.deleteFile(eventFilePath);
				}
			}

		} else if (paused) {
			startFlushTimer();
		}

		paused = false;

	}

	/**
	 * addEvent will not restart the timer while paused.
	 */
	public static void pause() {
		paused = true;
		stopFlushTimer();
	}

	/**
	 * The timer restarts on the next addEvent.
	 */
	public static void resume() {
		paused = false;
		stopFlushTimer();
		flush(AnalyticsTarget.DEVICE, true);
	}

	public static String getQueueFilePath() {
		return FileStorage.getAnalyticsDir() + "/" + "failed_analytics_events.json";
	}

	
}
