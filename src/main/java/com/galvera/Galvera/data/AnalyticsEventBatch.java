/*
 * Groups analytics events into one batch and converts the batch to and from JSON so it can be
 * written out and read back. A new batch records the creation time and the configured client id,
 * and addEvent appends events. toJson writes the ts, events, tries, clientId and userProperties
 * keys, the same keys populateFromJson reads. The id is not part of the JSON and is passed to the
 * constructor again on reload. Device info from AnalyticsEventQueue becomes userProperties only
 * when the batch holds none of its own.
 */
package com.galvera.Galvera.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.device.GalveraLog;
/**
 *
 * Holds a batch of analytics events together with its metadata.
 *
 */
public final class AnalyticsEventBatch {
    public String id = null;
    private String clientId = null;
    /**
     * Stays null until addEvent or the JSON constructor runs; while it is null, toJson returns
     * null because iterating it throws and that exception is caught.
     */
    public ArrayList events = null;
    /**
     * Counter that is written to and restored from the "tries" key; this class only copies it.
     */
    public int tries = 0;
    private long timestamp = 0;
    private JSONObject userProperties = null;

    /**
     * Leaves every field at its default, including a null events list.
     */
    public AnalyticsEventBatch(){

    }

    public AnalyticsEventBatch(String id) {
        this.id = id;
        this.timestamp = (new Date().getTime());
        this.clientId = ClientConfig.clientId;
    }

    public AnalyticsEventBatch(String id, JSONObject jsonObject) {
        this.id = id;
        this.populateFromJson(jsonObject);
    }

    private void populateFromJson(JSONObject jsonObject) {
        if (this.events == null) {
            this.events = new ArrayList();
        }
        if (jsonObject != null) {
            // Keys are read in order with throwing getters, so a missing key skips all later ones:
            // JSON without "userProperties" keeps ts, clientId and tries but loads no events.
            try {
                this.timestamp = jsonObject.getLong("ts");
                this.clientId = jsonObject.getString("clientId");
                this.tries = jsonObject.getInt("tries");
                this.userProperties = jsonObject.getJSONObject("userProperties");
                JSONArray array = null;
                if ((array = jsonObject.getJSONArray("events")) != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each event adds its own ts and session_key when the stored object lacks
                        // them.
                        AnalyticsEvent event = new AnalyticsEvent(obj);
                        this.events.add(event);
                    }
                }
            } catch (Exception ex) {
                GalveraLog.error("Error while populating from JSON: " + ex.getMessage());
            }
        }
    }

    public final void addEvent(AnalyticsEvent event) {
        if (this.events == null) {
            this.events = new ArrayList();
        }
        if (this.events != null) {
            this.events.add(event);
        }
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (AnalyticsEvent event : (ArrayList<AnalyticsEvent>) this.events) {
                JSONObject temp = event.toJson();
                // Events whose own conversion fails are left out, and the rest of the batch is
                // still built.
                if (temp != null) {
                    jsonArray.put(temp);
                }
            }

        } catch (Exception ex) {
            GalveraLog.error("Error creating event array");
            return null;
        }
        try {
            jsonObject = new JSONObject();
            jsonObject.put("ts", this.timestamp);
            jsonObject.put("events", jsonArray);
            jsonObject.put("tries", this.tries);
            jsonObject.put("clientId", this.clientId);

            HashMap map = null;

            JSONObject userPropertiesTemp = null;

            // Stored userProperties take priority over device info; when neither exists, the whole
            // batch returns null instead of a batch without userProperties.
            if ((map = AnalyticsEventQueue.getDeviceInfo()) != null && userProperties == null) {
                try {
                    userPropertiesTemp = new JSONObject(map);
                } catch (Exception ex) {
                    GalveraLog.error("Error while converting userProperties");
                    return null;
                }
            } else if (userProperties == null) {
                return null;
            } else {
                userPropertiesTemp = userProperties;
            }


            if (userPropertiesTemp != null) {
                jsonObject.put("userProperties", userPropertiesTemp);
            }

        } catch (Exception ex) {
            GalveraLog.error("Error creating return JSON object: " + ex.getMessage());
            return null;
        }

        return jsonObject;
    }
}
