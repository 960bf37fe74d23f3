/*
 * Wraps a JSON object in a JsonModel and adds nothing of its own.
 */
package com.galvera.Galvera.data;

import com.galvera.Galvera.model.JsonModel;

import org.json.JSONObject;

public final class Resource extends JsonModel {
	
	public Resource(JSONObject jobj) {
		super(jobj);
	}

}
