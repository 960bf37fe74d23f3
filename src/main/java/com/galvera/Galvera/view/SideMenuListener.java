/*
 * One callback that receives a side menu item's JSON data.
 */
package com.galvera.Galvera.view;

import org.json.JSONObject;

public interface SideMenuListener
{
	public void onSideMenuItem(JSONObject jsonData);
}
