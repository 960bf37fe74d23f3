package com.galvera.Galvera.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.device.GalveraLog;
/**
 * A single AnalyticsEvent.
 */
public final class AnalyticsEvent {
    /**
     * Stays null until the first put, so an event with no properties serializes to null.
     */
    private HashMap properties = null;

    /**
     * Constructs this event empty, inserts timestamp and session id into it.
     */
    public AnalyticsEvent() {
        // Every locally created event carries a creation time in epoch milliseconds and the
        // current session id.
        this.put("ts", new Date().getTime());
        this.put("session_key", AnalyticsEventQueue.getSessionId());
    }

    /**
     * Constructs this event from JSON
     *
     * @param jsonObject Parsed JSONObject with all the required properties
     * @see #populateFromJson(org.json.JSONObject)
     */
    public AnalyticsEvent(JSONObject jsonObject) {
        // Missing "ts" or "session_key" are filled in with current values, so a stored event keeps
        // its own values when reloaded.
        this.populateFromJson(jsonObject);
    }

    /**
     * Constructs this event from an existing HashMap
     *
     * @param map HashMap containing all the properties with their corresponding values
     */
    public AnalyticsEvent(HashMap map) {
        // The map is used as given, and no timestamp or session key is added.
        this.properties = map;
    }

    /**
     * Populates this event from JSON
     *
     * @param jsonObject Parsed JSONObject with all the required properties
     */
    private void populateFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator i = null;
            i = jsonObject.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                // A key that fails to copy is logged and skipped, and the remaining keys are still
                // read.
                try {
                    this.put(key, jsonObject.get(key));
                } catch (Exception ex) {
                    GalveraLog.info("Problems inserting property: " + ex.getMessage());
                }
            }
        }

        //We need at least a timestamp and a session key.
        if (!this.hasKey("ts")) {
            this.put("ts", new Date().getTime());
        }

        if (!this.hasKey("session_key")) {
            this.put("session_key", AnalyticsEventQueue.getSessionId());
        }
    }

    /**
     * Return true if this Event has the given key in it properties HashMap
     *
     * @param key
     * @return
     */
    private boolean hasKey(String key) {
        if (this.properties == null) {
            return false;
        }
        if (this.properties.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Put new key:value pair to this events properties
     *
     * @param key property key
     * @param value property value
     */
    public final void put(String key, Object value) {
        // The map is created lazily, so put works whichever constructor was used.
        if (this.properties == null) {
            this.properties = new HashMap();
        }
        if (this.properties != null) {
            this.properties.put(key, value);
        }
    }

    /**
     * Serializes this event to JSONObject.
     *
     * @return JSONObject containing all event properties, or null if it could not be created.
     */
    public final JSONObject toJson() {
        JSONObject temp = null;
        if (this.properties != null) {
            try {
                temp = new JSONObject(this.properties);
            } catch (Exception ex) {
                GalveraLog.info("Could not create JSON from Map");
            }
        }
        return temp;
    }
}
