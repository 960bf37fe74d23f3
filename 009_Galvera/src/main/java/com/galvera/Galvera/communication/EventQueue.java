package com.galvera.Galvera.communication;

import com.galvera.Galvera.util.CredentialStore;
import com.galvera.Galvera.util.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.storage.CacheFiles;
import com.galvera.Galvera.storage.Event;
import com.galvera.Galvera.storage.EventBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Static buffer of analytics events grouped by path. Events from addEvent go to queues and batches
 * from storeEvent go to pendingQueues; flush hands either map to a background send.
 */
public final class EventQueue {

	private static HashMap queues = null;
	private static HashMap pendingQueues = null;
	private static Timer flushTimer = null;
	private static Timer sendTimer = null;
	private static boolean paused = false;
	private static String sessionId = null;

	static {
		// Class loading replays events saved in the failed-events file, so they rejoin the live
		// queue before any new event is added.
		loadQueuedEvents();
	}

	/**
	 * Counts events on all paths and starts a web flush once the total reaches 30. It never
	 * flushes while paused or when nothing is queued, and returns true only when it flushed.
	 */
	private static boolean shouldFlushNow() {
		if (queues != null && !paused) {

			int eventCount = 0;
			Set queuesKeys = queues.keySet();
			Iterator i = queuesKeys.iterator();

			while (i.hasNext()) {
				Object key = i.next();
				EventBatch batch = (EventBatch) queues.get(key);

				if (batch == null) {
					continue;
				}

				ArrayList eventsList = batch.events;
				if (eventsList != null) {
					eventCount += eventsList.size();
				}
			}

			// The threshold is a total across paths, so 20 events on one path and 10 on another
			// flush together.
			if (eventCount >= 30) {
				EventQueue.flush(EventTarget.WEB, false);
				return true;
			}

		}

		return false;
	}

	private static void startFlushTimer() {
		if (flushTimer == null) {
			flushTimer = new Timer();
			// The first run is 30 seconds after start and then every 30 seconds. The null check
			// keeps a second call from starting another timer.
			flushTimer.scheduleAtFixedRate(new FlushTask(), 30000, 30000);
		}
	}

	private static void stopFlushTimer() {
		if (flushTimer != null) {
			flushTimer.cancel();
			flushTimer.purge();
			// A cancelled Timer cannot be scheduled again, so clearing it lets startFlushTimer
			// build a new one.
			flushTimer = null;
		}
	}

	private static void sendEvents(EventTarget target, HashMap queue) {
		// The send works on a shallow copy and the map is emptied at once, so events added after
		// this call are not part of this send.
		HashMap copy = (HashMap) queue.clone();
		queue.clear();
		if (sendTimer == null) {
			sendTimer = new Timer();
		}
		// One Timer thread is reused for every send, so sends run one after another rather than in
		// parallel.
		sendTimer.schedule(new SendTask(target, copy), 0);
	}

	public static void resetSessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static HashMap getDeviceParams() {
		HashMap params = new HashMap();
		// deviceId is sent only when the id type is not "unknown".
		if (!DeviceUtils.getDeviceIdType().equals("unknown")) {
			params.put("deviceId", DeviceUtils.getDeviceId());
		}
		params.put("macAddress", DeviceUtils.getLegacyId());
		params.put("androidSerialId", DeviceUtils.getLegacyId());
		params.put("odin1", DeviceUtils.getLegacyId());
		params.put("telephonyId", DeviceUtils.getLegacyId());
		params.put("openUdid", DeviceUtils.getLegacyId());
		params.put("platform", "android");
		params.put("deviceType", CredentialStore.getDeviceType());
		params.put("connectionType", CredentialStore.isWifiConnected() ? "wifi" : "cellular");
		params.put("androidVersion", CredentialStore.getOsVersion());
		params.put("androidModel", CredentialStore.getDeviceModel());
		params.put("apiVersion", "1");
		params.put("sdkVersion", "1350");
		return params;
	}

	/**
	 * Null is ignored. If a batch with the same path is already pending, this batch's events are
	 * appended to it and this batch is dropped. Otherwise this batch object itself is kept.
	 */
	public static void storeEvent(EventBatch event) {
		if (event == null) {
			return;
		}

		event.count++;

		if (pendingQueues == null) {
			pendingQueues = new HashMap();
		}

		if (pendingQueues != null) {
			if (pendingQueues.get(event.path) != null) {
				EventBatch storedEvent = (EventBatch) pendingQueues.get(event.path);
				Iterator i = event.events.iterator();
				while (i.hasNext()) {
					storedEvent.addEvent((Event) i.next());
				}
				return;
			}

			pendingQueues.put(event.path, event);
		}
	}

	public static void addEvent(String eventPath, Event eventData) {

		// pause and resume both stop the timer; the next event added while not paused starts it
		// again.
		if (flushTimer == null && !paused) {
			startFlushTimer();
		}

		if (queues == null) {
			// flush sets queues to null, so the first event after a flush creates a new map.
			queues = new HashMap();
		}

		EventBatch eventFromQueue = null;

		if (queues != null) {
			if (queues.containsKey(eventPath)) {
				eventFromQueue = (EventBatch) queues.get(eventPath);
			}
		}

		if (eventFromQueue == null) {
			eventFromQueue = new EventBatch(eventPath);
			queues.put(eventPath, eventFromQueue);
		}

		eventFromQueue.addEvent(eventData);

		// Checked after every event, so the 30th queued event triggers the flush on the caller's
		// thread.
		shouldFlushNow();

	}

	/**
	 * A null path or list does nothing and null entries are skipped. Each event goes through
	 * addEvent, so a flush can start partway through the list.
	 */
	public static void addEvents(String eventPath, ArrayList events) {

		if (eventPath == null || events == null) {
			return;
		}

		for (Iterator iterator = events.iterator(); iterator.hasNext();) {

			Event event = null;
			Object object = iterator.next();

			if (object != null) {
				event = (Event) object;
			}

			if (event != null) {

				EventQueue.addEvent(eventPath, event);
			}
		}
	}

	/**
	 * Re-queues batches read from disk and skips entries that are null or have no path or events.
	 */
	private static void restoreEvents(ArrayList events) {
		if (events != null && events.size() > 0) {
			Iterator i = events.iterator();

			while (i.hasNext()) {
				EventBatch batch = null;
				Object object = i.next();

				if (object != null) {
					batch = (EventBatch) object;
				}

				if (batch != null) {
					if (batch.path != null) {
						if (batch.events != null) {
							EventQueue.addEvents(batch.path, batch.events);
						}
					}

				}

			}
		}
	}

	/**
	 * Live queues are sent whenever they are non-empty; pending queues only when restoreFromDisk
	 * is true. Each map that is sent is dropped, and the next add creates a new one.
	 */
	public static void flush(EventTarget target, boolean restoreFromDisk) {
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
	 * Creates a session id if there is none. When not paused, moves saved events into the live
	 * queue and deletes the file; when paused, only restarts the timer. Both paths leave the queue
	 * unpaused.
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
				if (CacheFiles.existsAt(eventFilePath)) {
					jsonEncodedEvents = CacheFiles.readTextFile(eventFilePath, false);
				}
			}

			try {
				// A missing file or text that is not a JSON object ends in the catch, and nothing
				// is restored.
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

					// Each top-level key is an event path. Keys whose value is not an object are
					// logged and skipped.
					try {
						eventData = eventsObject.getJSONObject(key);
					} catch (Exception e) {
						GalveraLog.error(new StringBuilder("Error getting pathData from events: ").append(e.getMessage()).toString());
						continue;
					}

					EventBatch eventDataQueue = new EventBatch(key, eventData);

					eventQueuesFromDisk.add(eventDataQueue);
				}

				if (eventQueuesFromDisk.size() > 0) {
					restoreEvents(eventQueuesFromDisk);
				}
			}

			// delete cache

			eventFilePath = getQueueFilePath();

			// The file is deleted even when parsing failed, so unreadable contents are discarded
			// and not retried on a later load.
			if (eventFilePath != null) {
				if (CacheFiles.existsAt(eventFilePath)) {
					CacheFiles.deleteFileAt(eventFilePath);
				}
			}

		} else if (paused) {
			startFlushTimer();
		}

		paused = false;

	}

	public static void pause() {
		paused = true;
		stopFlushTimer();
	}

	/**
	 * Sends both live and pending queues to the device target at once. The timer stays stopped
	 * until the next addEvent.
	 */
	public static void resume() {
		paused = false;
		stopFlushTimer();
		flush(EventTarget.DEVICE, true);
	}

	public static String getQueueFilePath() {
		return CacheFiles.getAnalyticsDir() + "/" + "failed_analytics_events.json";
	}

	
}
