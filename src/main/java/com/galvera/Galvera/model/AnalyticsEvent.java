/*
 * Holds one analytics event as a string-keyed property map that converts to a JSONObject. Events
 * built from scratch or from JSON always carry a "ts" millisecond timestamp and a "session_key"
 * from AnalyticsEventQueue. The map constructor adopts the given map as is and adds neither.
 */
package com.galvera.Galvera.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.device.GalveraLog;

public final class AnalyticsEvent {

	private HashMap<String, Object> properties = null;
	
	public AnalyticsEvent() {
		// instantiate with default values
		this.put("ts", Long.valueOf(new Date().getTime()));
		this.put("session_key", AnalyticsEventQueue.getSessionId());
	}
	
	public AnalyticsEvent(HashMap<String, Object> map) {
		// The caller's map is stored by reference, so later changes to it show up in this event.
		this.properties = map;
	}
	
	public AnalyticsEvent(JSONObject json) {
		this.fromJson(json);
	}

	private void fromJson(JSONObject json) {
		if (json != null) {
			// loop through all keys
			Iterator keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					this.put(key, json.get(key));
				} catch (Exception e) {
					GalveraLog.info("Problems inserting property: " + e.getMessage());
				}
			}
		}
		
		// This runs after the copy, so values present in the JSON win and only missing keys get
		// the current time and session.
		if (!this.hasKey("ts")) {
			this.put("ts", Long.valueOf(new Date().getTime()));
		}
		if (!this.hasKey("session_key")) {
			this.put("session_key", AnalyticsEventQueue.getSessionId());
		}
	}
	
	private boolean hasKey(String key) {
		if (properties == null) {
			return false;
		} else if (properties.containsKey(key)) {
			return true;
		} else {
			return false;	
		}
	}
	
	public final void put(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		if (properties != null) {
			properties.put(key, value);
		}
	}
	
	public final JSONObject toJson() {
		if (properties != null) {
			try {
				return new JSONObject(properties);
			} catch (Exception e) {
				GalveraLog.info("Could not create JSON from Map");
				return null;
			}
		} else {
			// Only the map constructor can leave the map null; if nothing has been put since,
			// toJson returns null rather than an empty object.
			return null;
		}
	}
}
