/*
 * Collects analytics events per recipient in static maps and hands them in batches to a background
 * Timer for sending. trackEvent adds single events to pendingEvents, starts a repeating 30-second
 * flush timer when none runs and the queue is not paused, and flushes to WEB once 30 events are
 * pending across all recipients. queueEvent merges whole EventQueue objects into batchedEvents by
 * path, and only flush with all set sends those. The static initializer replays events saved in a
 * JSON cache file through trackEvents and deletes the file; pause stops the timer, and resume
 * sends both maps to DEVICE.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.util.AnalyticsEvent;
import com.galvera.Galvera.util.CacheFiles;
import com.galvera.Galvera.util.EventQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

public final class AnalyticsEventQueue
{
	/**
	 * Recipient string to its EventQueue; set to null by every flush that sends it, and recreated
	 * by the next trackEvent.
	 */
	private static HashMap pendingEvents = null;
	/**
	 * EventQueue path to the merged EventQueue for that path; only flush(target, true) sends and
	 * nulls it.
	 */
	private static HashMap batchedEvents = null;
	
	private static Timer flushTimer = null;
	/**
	 * Created on the first send and kept; java.util.Timer runs tasks on one thread, so hand-offs
	 * run one after another.
	 */
	private static Timer sendTimer = null;
	
	/**
	 * While true, trackEvent starts no flush timer and flushIfFull does nothing; restoreEvents and
	 * resume set it back to false.
	 */
	private static boolean paused = false;
	private static String sessionId = null;
	
	public AnalyticsEventQueue()
	{
		super();
	}
	
	/**
	 * Runs once on first use of the class, so a session id exists and saved events are requeued
	 * before any other call.
	 */
	static
	{
		restoreEvents();
	}
	
	/**
	 * Sums event counts over all recipient queues, skipping null queues and null lists. Example:
	 * queues of 12 and 18 give 30, so pending events (not batched ones) are flushed to WEB and
	 * true is returned; 12 and 17 give 29 and nothing happens.
	 */
	private static boolean flushIfFull()
	{
		boolean didFlush = false;
		
		if (pendingEvents == null || paused)
			return didFlush;
		
	    EventQueue eventQueue = null;
		Iterator it = pendingEvents.keySet().iterator();
	    int totalEvents = 0;
		while(it.hasNext())
		{
	        String userId = (String)it.next();
	        eventQueue = (EventQueue)pendingEvents.get(userId);
			
	        if (eventQueue != null)
	        {
	            ArrayList queuedEvents = (ArrayList)eventQueue.events;
				if (queuedEvents != null)
				{
					totalEvents += queuedEvents.size();
				}
	        }   
	    }
		
		if (totalEvents >= 30)
		{
			flush(EventDestination.WEB, false);
			didFlush = true;
		}
		
		return didFlush;
	}
	
	private static void startFlushTimer()
	{
		if (flushTimer == null)
		{
			flushTimer = new Timer();
			// First run 30000 ms after starting, then every 30000 ms.
			flushTimer.scheduleAtFixedRate(new FlushTimerTask(), 30000, 30000);
		}
	}
	
	private static void stopFlushTimer()
	{
		if (flushTimer != null)
		{
			flushTimer.cancel();
			flushTimer.purge();
			// A cancelled Timer cannot be scheduled again, so the field is nulled to let
			// startFlushTimer build a fresh one.
			flushTimer = null;
		}
	}
	
	private static void sendEvents(EventDestination target, HashMap eventQueue)
	{
		// The shallow clone shares the EventQueue objects, but clearing the source map below no
		// longer changes what the task sends.
		final HashMap doEventQueue = (HashMap)eventQueue.clone();
		final EventDestination doTarget = target;
		
		eventQueue.clear();
		
		if (sendTimer == null)
			sendTimer = new Timer();

		// Zero delay: the task runs as soon as the timer thread is free, off the caller's thread.
		sendTimer.schedule(new SendEventsTask(doTarget, doEventQueue), 0);
	}
	
	public static void resetSessionId()
	{
		sessionId = UUID.randomUUID().toString();
	}
	
	public static String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Identifiers go in only when the checked getter does not return "unknown"; platform, device
	 * type, connection type ("wifi" when Wi-Fi is connected, otherwise "cellular"), OS version,
	 * model and the two fixed version strings are added on every call.
	 */
	public static HashMap buildDeviceParams()
	{
		HashMap params = new HashMap();

		if (!DeviceIds.getMacAddress().equals("unknown"))
			params.put("macAddress", DeviceIds.getMacAddress());
		
		if (!DeviceIds.getHashedAndroidId().equals("unknown"))
			params.put("deviceId", DeviceIds.getAndroidId());
		
		if (!DeviceIds.getSerialId().equals("unknown"))
			params.put("androidSerialId", DeviceIds.getSerialId());
		
		if (!DeviceIds.getOdin1Id().equals("unknown"))
			params.put("odin1", DeviceIds.getOdin1Id());
		
		if (!DeviceIds.getImei().equals("unknown"))
			params.put("telephonyId", DeviceIds.getImei());
		
		if (!DeviceIds.getOpenUdid().equals("unknown"))
			params.put("openUdid", DeviceIds.getOpenUdid());
		
		params.put("platform", "android");
		params.put("deviceType", SystemInfo.getScreenLayout());
		params.put("connectionType", SystemInfo.isWifiConnected() ? "wifi" : "cellular");

		params.put("androidVersion", SystemInfo.getSdkVersion());
		params.put("androidModel", SystemInfo.getDeviceModel());
		
		params.put("apiVersion", "1");
		params.put("sdkVersion", "1320");

		return params;
	}
	
	public static void queueEvent(EventQueue eventQueue)
	{
		if (eventQueue != null)
		{
			// Counted on every call, whether the queue is stored or merged.
			eventQueue.sendAttempts += 1;
			
			// batchedEvents is null after a flush, so it has to be created again
			if (batchedEvents == null)
			{
				batchedEvents = new HashMap();
			}
			
			EventQueue batchedQueue = null;
	
			if (batchedEvents != null)
			{
				if (batchedEvents.get(eventQueue.path) != null)
					batchedQueue = (EventQueue)batchedEvents.get(eventQueue.path);
			}
	
			if (batchedQueue == null)
			{
				batchedQueue = null;
				// The caller's object is stored itself, not a copy, so later merges for this path
				// change it.
				batchedQueue = eventQueue;
				
				if (batchedEvents != null)
					batchedEvents.put(eventQueue.path, batchedQueue);
			}
			else
			{
				Iterator eventIterator = eventQueue.events.iterator();
				while(eventIterator.hasNext())
				{
					AnalyticsEvent event = (AnalyticsEvent)eventIterator.next();
					batchedQueue.addEvent(event);
				}
			}
		}
	}
	
	/**
	 * Can trigger an immediate WEB flush when this event brings the pending total to 30.
	 */
	public static void trackEvent(String recipient, AnalyticsEvent event)
	{
		if (flushTimer == null && !paused)
		{
			startFlushTimer();
		}
		
		// If we have been flushed, we need to create the map again.
		if (pendingEvents == null)
		{
			pendingEvents = new HashMap();
		}
		
		EventQueue queue = null;
		if (pendingEvents != null)
		{
			if (pendingEvents.containsKey(recipient))
				queue = (EventQueue)pendingEvents.get(recipient);
			else
				queue = null;
		}
		
		if (queue == null)
		{
			queue = new EventQueue(recipient);
			pendingEvents.put(recipient, queue);
		}
		
		queue.addEvent(event);

		flushIfFull();
	}
	
	/**
	 * Null recipient or list is ignored and null entries skipped. Since each event goes through
	 * trackEvent, 65 events for an empty queue flush twice mid-loop and leave 5 pending.
	 */
	public static void trackEvents(String recipient, ArrayList events)
	{
		if (recipient != null && events != null)
		{
			Iterator eventIterator = events.iterator();
			while(eventIterator.hasNext())
			{
				AnalyticsEvent event = (AnalyticsEvent)eventIterator.next();
				if (event != null)
					trackEvent(recipient, event);
			}
		}
	}
	
	/**
	 * Each restored queue's path is used as the recipient; queues with no path or no events are
	 * skipped.
	 */
	private static void loadEvents(ArrayList events)
	{
		if (events != null && events.size() > 0)
		{
			Iterator eventIterator = events.iterator();
			while(eventIterator.hasNext())
			{
				EventQueue eventQueue = (EventQueue)eventIterator.next();
				
				if (eventQueue != null)
					if (eventQueue.path != null && eventQueue.events != null)
						trackEvents(eventQueue.path, eventQueue.events);
			}
		}
	}
	
	/**
	 * Pending events are sent whenever any exist; batched ones only when all is true. An empty or
	 * null map sends nothing.
	 */
	public static void flush(EventDestination target, boolean all)
	{
		if (pendingEvents != null && pendingEvents.size() > 0)
		{
			sendEvents(target, pendingEvents);
			pendingEvents.clear();
			pendingEvents = null;
		}
		
		if (all)
		{
			if (batchedEvents != null && batchedEvents.size() > 0)
			{
				sendEvents(target, batchedEvents);
				batchedEvents.clear();
				batchedEvents = null;
			}
		}
	}
	
	/**
	 * When not paused, saved queues are read back and the file removed; when paused, the flush
	 * timer is restarted instead. In both branches paused ends false.
	 */
	public static void restoreEvents()
	{
		if (sessionId == null) {
			resetSessionId();
		}
		
		if (!paused)
		{
			String filePath = getQueueFilePath();
			
			if (filePath != null && CacheFiles.fileExists(filePath))
			{
				String jsonString = CacheFiles.readFile(filePath, false);
				
				JSONObject jsonData = null;
				try
				{
					jsonData = new JSONObject(jsonString);
				}
				catch (Exception e)
				{
					// an unreadable queue file is deleted below
				}
				
				if (jsonData != null)
				{
					ArrayList<EventQueue> events = new ArrayList<EventQueue>();
					
					// Each top-level key becomes an EventQueue built from its object value; keys
					// whose value is not an object are logged and skipped.
					for (Iterator iterator = jsonData.keys(); iterator.hasNext();)
					{
					    String key = (String)iterator.next();
					    
					    JSONObject pathData = null;
					    try
					    {
					    	pathData = jsonData.getJSONObject(key);
					    }
					    catch (Exception e)
					    {
							GalveraLog.error("Error getting pathData from events: " + e.getMessage());
							continue;
					    }

					    EventQueue events_ = new EventQueue(key, pathData);
					    events.add(events_);
					}
					
					if (events.size() > 0)
					{
						loadEvents(events);
					}
				}
			}
			
			// Deleted whether or not parsing worked, so an unreadable file is not read again.
			filePath = getQueueFilePath();
			if (filePath != null && CacheFiles.fileExists(filePath))
				CacheFiles.deleteFile(filePath);
		}
		else if (paused)
		{
			startFlushTimer();
		}
		
		paused = false;
	}
	
	public static void pause()
	{
		paused = true;
		stopFlushTimer();
	}

	/**
	 * The timer is stopped, not started; the next trackEvent starts it again because flushTimer is
	 * null and paused is false.
	 */
	public static void resume()
	{
		paused = false;
		stopFlushTimer();
		flush(EventDestination.DEVICE, true);
	}
	
	public static String getQueueFilePath()
	{
		String filePath = CacheFiles.getAnalyticsDir() + "/" + "failed_analytics_events.json";
		return filePath;
	}

}
