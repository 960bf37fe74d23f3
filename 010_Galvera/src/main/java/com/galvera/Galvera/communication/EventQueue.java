/*
 * Buffers analytics events per key in memory and passes batches to background timer tasks for
 * sending. addEvent files each event under its key in `queues`, starts a 30-second periodic flush
 * unless paused, and flushes at once when the total across all keys reaches 30. flush hands a
 * snapshot of the live map to a one-shot send task; events gathered in `storedQueues` through
 * storeEvent go out only on a forced flush. Loading the class restores events saved in the events
 * file and then deletes that file, and pause and resume switch periodic flushing off and on.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.config.SettingsStore;
import com.galvera.Galvera.events.EventData;
import com.galvera.Galvera.events.FileUtils;
import com.galvera.Galvera.events.QueuedEvent;
import com.galvera.Galvera.log.DeviceDetails;
import com.galvera.Galvera.log.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import org.json.JSONObject;

public final class EventQueue {

	/**
	 * Maps each key to its QueuedEvent. It is null until the first addEvent and is set back to
	 * null by flush, so the next add creates a fresh map.
	 */
	private static HashMap queues = null;
	/**
	 * Holds events handed back through storeEvent, merged per key, and sent only when flush is
	 * called with forceSend.
	 */
	private static HashMap storedQueues = null;

	/**
	 * Non-null exactly while periodic flushing is scheduled, so startFlushTimer never creates a
	 * second one.
	 */
	private static Timer flushTimer = null;
	/**
	 * Created on first send and reused, so batches run one after another on this timer's single
	 * background thread.
	 */
	private static Timer sendTimer = null;
	private static boolean paused = false;

	/**
	 * Adds up event counts across every key and, at 30 or more, flushes the live queues as
	 * EventSource.WEB without the stored ones. For example, 20 events under one key and 10 under
	 * another give 30 and trigger a flush. While paused it never flushes and returns false.
	 */
	private static boolean flushIfFull() {
		boolean flush = false;
		if (queues != null && !paused) {
			int totalCount = 0;
			Set keys = queues.keySet();
			for (Object object : keys) {
				String key = (String) object;
				QueuedEvent queuedEvent = (QueuedEvent) queues.get(key);
				if (queuedEvent != null) {
					ArrayList events = queuedEvent.events;
					if (events != null) {
						totalCount += events.size();
					}
				}
			}
			if (totalCount >= 30) {
				flush = true;
				flush(EventSource.WEB, false);
			}
		}
		return flush;
	}

	private static void startFlushTimer() {
		if (flushTimer == null) {
			flushTimer = new Timer();
			// The first run comes 30 seconds after the start, then one every 30 seconds.
			flushTimer.scheduleAtFixedRate(new EventFlushTask(),
					30000L,
					30000L);
		}
	}

	/**
	 * A cancelled Timer can't take new tasks, so the field is nulled to let startFlushTimer build
	 * a new one.
	 */
	private static void stopFlushTimer() {
		if (flushTimer != null) {
			flushTimer.cancel();
			flushTimer.purge();
			flushTimer = null;
		}
	}

	private static void sendEvents(EventSource source, HashMap queue) {
		// The shallow clone becomes the task's own batch, and clearing the original keeps later
		// adds out of a batch that is already on its way.
		HashMap queueCopy = (HashMap) queue.clone();
		queue.clear();
		if (sendTimer == null) {
			sendTimer = new Timer();
		}
		sendTimer.schedule(new EventSendTask(source, queueCopy), 0);
	}

	/**
	 * Adds each identifier only when it isn't the "unknown" placeholder. For deviceId the check
	 * uses the raw id, but the value sent comes from getDeviceId().
	 */
	public static HashMap getDeviceInfo() {
		HashMap params = new HashMap();
		// Add device and version info
		if (!DeviceInfo.getMacAddress().equals("unknown")) {
			params.put("macAddress", DeviceInfo.getMacAddress());
		}
		if (!DeviceInfo.getRawDeviceId().equals("unknown")) {
			params.put("deviceId", DeviceInfo.getDeviceId());
		}
		if (!DeviceInfo.getAndroidSerialId().equals("unknown")) {
			params.put("androidSerialId", DeviceInfo.getAndroidSerialId());
		}
		if (!DeviceInfo.getOdin1().equals("unknown")) {
			params.put("odin1", DeviceInfo.getOdin1());
		}
		if (!DeviceInfo.getTelephonyId().equals("unknown")) {
			params.put("telephonyId", DeviceInfo.getTelephonyId());
		}
		if (!DeviceInfo.getOpenUdid().equals("unknown")) {
			params.put("openUdid", DeviceInfo.getOpenUdid());
		}
		params.put("platform", "android");
		params.put("deviceType", DeviceDetails.getDeviceType());
		// Any state other than wifi is reported as "cellular".
		params.put("connectionType", (DeviceDetails.isWifiConnected() ? "wifi" : "cellular"));
		params.put("androidVersion", DeviceDetails.getAndroidVersion());
		params.put("androidModel", DeviceDetails.getAndroidModel());
		params.put("apiVersion", "1");
		params.put("sdkVersion",
				"1160");
		return params;
	}

	/**
	 * Does nothing for null. Otherwise it bumps the event's count, then either appends its events
	 * to the entry already stored under the same key or stores this very object, so later changes
	 * to it show in storedQueues.
	 */
	public static void storeEvent(QueuedEvent queuedEvent) {
		if (queuedEvent != null) {
			queuedEvent.count++;
			if (storedQueues == null) {
				storedQueues = new HashMap();
			}
			if (storedQueues != null) {
				if (storedQueues.get(queuedEvent.key) != null) {
					QueuedEvent stored = (QueuedEvent) storedQueues
							.get(queuedEvent.key);
					ArrayList events = queuedEvent.events;
					for (Object object : events) {
						EventData eventData = (EventData) object;
						stored.addEvent(eventData);
					}
				} else {
					storedQueues.put(queuedEvent.key, queuedEvent);
				}
			}
		}
	}

	/**
	 * Synchronized on the class, as flush is. While paused, events still pile up, but neither the
	 * timer nor the size check sends them.
	 */
	public static synchronized void addEvent(String key, EventData eventData) {

		if (flushTimer == null && !paused) {
			startFlushTimer();
		}

		if (queues == null) {
			queues = new HashMap();
		}
		QueuedEvent queuedEvent = null;
		if (queues != null && queues.containsKey(key)) {
			queuedEvent = (QueuedEvent) queues.get(key);
		}
		if (queuedEvent == null) {
			queuedEvent = new QueuedEvent(key);
			queues.put(key, queuedEvent);
		}

		queuedEvent.addEvent(eventData);

		flushIfFull();
	}

	/**
	 * Null key or list does nothing, and null entries are skipped. Each event passes through
	 * addEvent, so a size-triggered flush can split one list across two batches.
	 */
	public static void addEvents(String key, ArrayList events) {
		if (key != null && events != null) {
			for (Iterator iterator = events.iterator(); iterator.hasNext();) {
				EventData event = (EventData) iterator.next();
				if (event != null) {
					addEvent(key, event);
				}
			}
		}
	}

	private static void restoreEvents(ArrayList events) {
		if (events != null) {
			if (events.size() > 0) {
				for (Iterator iterator = events.iterator(); iterator.hasNext();) {
					QueuedEvent event = (QueuedEvent) iterator.next();
					if (event != null && event.key != null && event.events != null) {
						addEvents(event.key, event.events);						
					}					
				}
			}
		}
	}

	/**
	 * Sends the live queues if any exist. The stored queues go only when forceSend is true, so the
	 * size check, which passes false, leaves them waiting.
	 */
	public static synchronized void flush(EventSource source, boolean forceSend) {
		if (queues != null) {
			if (queues.size() > 0) {
				EventQueue.sendEvents(source, queues);
				queues.clear();
				queues = null;
			}
		}
		if (forceSend) {
			if (storedQueues != null) {
				if (storedQueues.size() > 0) {
					EventQueue.sendEvents(source, storedQueues);
					storedQueues.clear();
					storedQueues = null;
				}
			}
		}
	}

	static {
		// Runs when the class is first used, so simply touching EventQueue reads and deletes the
		// saved events file.
		loadEventsFromDevice();
	}

	/**
	 * When not paused, it reads the file as a JSON object whose top-level keys are event keys and
	 * whose values are objects, each turned into a QueuedEvent and re-added. If the whole file
	 * fails to parse, nothing is restored. A value that isn't an object is logged and skipped.
	 * Both paths end by clearing paused.
	 */
	public static void loadEventsFromDevice() {
		//Try to read stored events from the disk
		if (!paused) {
			String filePath = SettingsStore.getEventsFilePath();
			if (filePath != null) {
				if (FileUtils.isFile(filePath)) {
					String eventsJSONString = FileUtils
							.readString(filePath);
					JSONObject eventsJSON = null;
					try {
						eventsJSON = new JSONObject(eventsJSONString);
					} catch (Exception exception) {
					}
					if (eventsJSON != null) {
						ArrayList queuedList = new ArrayList();
						Iterator keys = eventsJSON.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							JSONObject pathDataJSON = null;
							try {
								pathDataJSON = eventsJSON.getJSONObject(key);
							} catch (Exception exception) {
								GalveraLog.warning("Error getting pathData from events: "
										+ exception.getMessage());
								continue;
							}
							QueuedEvent queuedEvent = new QueuedEvent(key,
									pathDataJSON);
							queuedList.add(queuedEvent);
						}
						// Found old queued events, need to restore them
						if (queuedList.size() > 0) {
							restoreEvents(queuedList);
						}
					}
				}
			}
			// Try to delete old events from the disk
			filePath = SettingsStore.getEventsFilePath();
			if (filePath != null) {
				if (FileUtils.isFile(filePath)) {
					FileUtils.deleteFile(filePath);
				}
			}
		} else {
			// Reached only when paused: the file is not read again, the periodic flush is
			// restarted, and paused is cleared below.
			if (paused) {
				startFlushTimer();
			}
		}
		paused = false;
	}

	/**
	 * Also blocks the size-triggered flush, since flushIfFull checks paused.
	 */
	public static void pause() {
		paused = true;
		stopFlushTimer();
	}

	/**
	 * Sends both live and stored queues as EventSource.DEVICE. The timer is left stopped, and the
	 * next addEvent starts it again because flushTimer is null and paused is false.
	 */
	public static void resume() {
		paused = false;
		stopFlushTimer();
		flush(EventSource.DEVICE, true);
	}
}
