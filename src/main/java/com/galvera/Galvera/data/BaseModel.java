package com.galvera.Galvera.data;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * Base class for model classes in Galvera.
 * 
 */
public class BaseModel {
	/**
	 * May be null. Every value getter below then returns its default.
	 */
	protected JSONObject json = null;
	protected String kind = null;

	/**
	 * List of all the change listeners that this model has.
	 */
	protected ArrayList listeners = null;

	/**
	 * @return the json
	 */
	public final JSONObject getJson() {
		return json;
	}

	/**
	 * Constructs this Data model
	 * 
	 * @param json
	 *            JSONObject containing the properties of this model
	 */
	public BaseModel(JSONObject json) {
		// Created here, so add, remove and notify never see a null list.
		this.listeners = new ArrayList();
		this.json = json;
	}

	/**
	 * Adds a listener to this model to track changes that are done to this
	 * model
	 * 
	 * @param listener
	 */
	public final void addListener(ChangeListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Removes a listener from this model
	 * 
	 * @param listener
	 */
	public final void removeListener(ChangeListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Notifies all listeners that are listening to this model
	 * 
	 * @param changedKeys
	 *            Array of changes that happened inside the model
	 */
	public final void notifyListeners(String[] changedKeys) {
		// Listeners run in the order they were added. Adding or removing a listener from inside
		// onChanged changes the list while it is being iterated and throws
		// ConcurrentModificationException.
		for (ChangeListener listener : (ArrayList<ChangeListener>) this.listeners) {
			listener.onChanged(this, changedKeys);
		}
	}

	/*
	 * * Utility functions *
	 */

	protected final Boolean getBooleanValue(String key) {
		boolean temp = false;
		if (this.json != null && this.json.has(key)) {
			try {
				temp = this.json.getBoolean(key);
			} catch (Exception ex) {
			}
		}
		return temp;
	}

	/**
	 * Returns null when the key is missing or has no string value.
	 */
	protected final String getStringValue(String key) {
		String temp = null;
		if (this.json != null && this.json.has(key)) {
			try {
				temp = this.json.getString(key);
			} catch (Exception ex) {
			}
		}
		return temp;
	}

	/**
	 * defaultValue is returned whenever the key is missing or the value cannot be read as an int.
	 */
	protected final int getIntValue(String key, int defaultValue) {
		int temp = defaultValue;
		if (this.json != null && this.json.has(key)) {
			try {
				temp = this.json.getInt(key);
			} catch (Exception ex) {
			}
		}
		return temp;
	}

	protected final JSONObject getJsonObjectValue(String key) {
		JSONObject temp = null;
		if (this.json != null && this.json.has(key)) {
			try {
				temp = this.json.getJSONObject(key);
			} catch (Exception ex) {
			}
		}
		return temp;
	}

	/**
	 * Reads only "kind". A missing or unreadable kind leaves the previous value.
	 */
	protected void populate(JSONObject json) {
		if (json == null) {
			return;
		}
		if (json.has("kind")) {
			try {
				this.kind = json.getString("kind");
			} catch (Exception ex) {

			}
		}
	}

}
