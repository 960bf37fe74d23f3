/*
 * Base for models backed by a JSONObject. It keeps the raw object, reads an optional "kind" string
 * in populate, and offers typed getters that return a default instead of throwing on a missing or
 * mistyped key. Subclasses call populate themselves after construction. It also keeps a list of
 * listeners that are notified with an array of change strings.
 */
package com.galvera.Galvera.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class JsonModel {

	protected ArrayList<JsonListener> listeners = new ArrayList<JsonListener>();
	protected JSONObject json = null;
	protected String kind = null;
	
	public JsonModel(JSONObject json) {
		this.json = json;
	}
	
	protected void populate(JSONObject json) {
		if (json == null) {
			return;
		}
		if (json.has("kind")) {
			try {
				this.kind = json.getString("kind");
			} catch (Exception e) {}
		}
	}
	
	public final JSONObject getJson() {
		// Returns the object given to the constructor, not a copy, so edits to it show up here.
		return this.json;
	}
	
	public final void addListener(JsonListener jl) {
		listeners.add(jl);
	}
	
	public final void removeListener(JsonListener jl) {
		listeners.remove(jl);
	}
	
	public final void notifyListeners(String[] changes) {
		// Listeners run in the order they were added, on the caller's thread. Adding or removing
		// one from inside a callback makes the ArrayList iterator throw
		// ConcurrentModificationException.
		for (JsonListener jl : listeners) {
			jl.onModelChanged(this, changes);
		}
	}
	
	protected final Boolean getBoolean(String item) {
		boolean val = false;
		if (this.json != null) {
			if (json.has(item)) {
				try {
					val = this.json.getBoolean(item);
				} catch (Exception e) {}
			}
		}
		return val;
	}
	
	protected final String getString(String item) {
		String val = null;
		if (this.json != null) {
			if (json.has(item)) {
				try {
					val = this.json.getString(item);
				} catch (Exception e) {}
			}
		}
		return val;
	}
	
	protected final int getInt(String item, int def) {
		int val = def;
		if (this.json != null) {
			if (json.has(item)) {
				try {
					val = this.json.getInt(item);
				} catch (Exception e) {}
			}
		}
		return val;
	}
	
	protected final JSONObject getJsonObject(String item) {
		JSONObject val = null;
		if (this.json != null) {
			if (json.has(item)) {
				try {
					val = this.json.getJSONObject(item);
				} catch (Exception e) {}
			}
		}
		return val;
	}
		
}
