package com.galvera.Galvera.data;

import org.json.JSONObject;

public final class Resource extends JsonData {
	
	/**
	 * Holds the JSON as given, with no typed fields.
	 */
	public Resource(JSONObject jobj) {
		super(jobj);
	}

}
