/*
 * Groups AnalyticsEvents under a tag with a creation time, client id, retry count and user
 * properties, and converts the batch to and from a JSONObject with the keys "ts", "events",
 * "tries", "clientId" and "userProperties". A new batch takes the current time and
 * ClientConfig.clientId when it is built. A batch loaded from JSON takes these values from the
 * saved object, and toJson writes them back out.
 */
package com.galvera.Galvera.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.ClientConfig;

public final class EventBatch {

	public String tag = null;
	private String clientId = null;
	public ArrayList<AnalyticsEvent> events = null;
	/**
	 * Public counter that round-trips through the JSON as "tries"; no method here increments it.
	 */
	public int tries = 0;
	private long timestamp = 0;
	private JSONObject userProperties = null;
	
	/**
	 * With this constructor events stays null until addEvent is called, and toJson then returns
	 * null because iterating the null list throws inside its guarded block.
	 */
	public EventBatch(){
	}
	
	public EventBatch(String batchTag) {
		this.tag = batchTag;
		this.timestamp = new Date().getTime();
		this.clientId = ClientConfig.clientId;
	}
	
	public EventBatch(String batchTag, JSONObject json) {
		this.tag = batchTag;
		this.fromJson(json);
	}
	
	private void fromJson(JSONObject json) {
		if (this.events == null) {
			this.events = new ArrayList<AnalyticsEvent>();
		}
		if (json != null) {
			// All fields are read in one try block in this order, so the first missing or mistyped
			// key stops the load. For example, JSON without "tries" keeps the timestamp and
			// clientId but loads no userProperties and no events.
			try {
				this.timestamp = json.getLong("ts");
				this.clientId = json.getString("clientId");
				this.tries = json.getInt("tries");
				this.userProperties = json.getJSONObject("userProperties");
				JSONArray jEvents = json.getJSONArray("events");
				if (jEvents != null && jEvents.length() > 0) {
					for (int i = 0; i < jEvents.length(); i++) {
						AnalyticsEvent evt = new AnalyticsEvent(jEvents.getJSONObject(i));
						this.events.add(evt);
					}
				}
			} catch (Exception jse) {
				GalveraLog.warning("Error while populating from JSON: " + jse.getMessage());
			}
		}
	}
	
	public final void addEvent(AnalyticsEvent evt) {
		if (events == null) {
			events = new ArrayList<AnalyticsEvent>();
		}
		if (events != null) {
			events.add(evt);
		}
	}
	
	public final JSONObject toJson() {
		JSONObject json = null;
		JSONArray array = null;
		try {
			array = new JSONArray();
			// Events whose toJson returns null are left out of the array rather than failing the
			// whole batch.
			for (AnalyticsEvent evt : this.events) {
				JSONObject evtObj = evt.toJson();
				if (evtObj != null) {
					array.put(evtObj);
				}
			}
		} catch (Exception je) {
			GalveraLog.warning("Error creating event array");
			return null;
		}
		try {
			json = new JSONObject();
			json.put("ts", this.timestamp);
			json.put("events", array);
			json.put("tries", tries);
			json.put("clientId", this.clientId);
			
			HashMap map = AnalyticsEventQueue.getDeviceInfo();
			JSONObject props = null;
			// Stored user properties take precedence. Only a batch without them snapshots the
			// current AnalyticsEventQueue device info, so a batch read back from JSON keeps the values
			// it was saved with.
			if (this.userProperties == null) {
				try {
					props = new JSONObject(map);
				} catch (Exception mje) {
					GalveraLog.warning("Error while converting userProperties");
					return null;
				}
			} else if (this.userProperties != null) {
				props = this.userProperties;
			} else {
				return null;
			}
			
			if (props != null) {
				json.put("userProperties", props);
			}			
		} catch (Exception je) {
			GalveraLog.warning("Error creating return JSON object: " + je.getMessage());
			return null;
		}
		return json;
	}
	
}
