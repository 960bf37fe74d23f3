/*
 * Callback receiving the JSON built from a selected side menu item.
 */
package com.galvera.Galvera.view;

import org.json.JSONObject;

public interface DataSelectionListener {
	public void onDataSelected(JSONObject data);
}
