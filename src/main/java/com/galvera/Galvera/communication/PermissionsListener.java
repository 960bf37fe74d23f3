/*
 * Reports a permission check to the web view as a "social_network_ensure_permissions:" message
 * suffixed with the network's lower-cased enum name. On success the granted names are copied into
 * a JSONArray and added under "permissions" to the caller's params object, which is then sent; on
 * error a new object carries the exception's toString under "error".
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PermissionsListener implements com.galvera.Galvera.communication.socialnetworks.PermissionsListener
{
	final SocialNetwork network;
	final JSONObject params;
	final GalveraWebAppEventImplementation implementation;

	PermissionsListener(GalveraWebAppEventImplementation implementation, JSONObject paramObject, SocialNetwork networkPlatform)
	{
		this.implementation = implementation;
		// Kept by reference, so onSuccess adds "permissions" to the caller's own object.
		params = paramObject;
		network = networkPlatform;
	}

	public final void onSuccess(List permissions)
	{
		JSONArray permissionsArray = new JSONArray();
		// Each element is cast to String; any other element type throws ClassCastException and no
		// message is sent.
		for (String p : (List<String>) permissions)
		{
			permissionsArray.put(p);
		}

		try
		{
			params.put("permissions", permissionsArray);
		}
		catch (JSONException e) {}

		implementation.webAppView.sendMessage("social_network_ensure_permissions:" + network.name().toLowerCase(), params);
	}

	public final void onError(Exception e)
	{
		JSONObject errorPayload = new JSONObject();
		try
		{
			errorPayload.put("error", e.toString());
		}
		catch (JSONException ex) {}

		implementation.webAppView.sendMessage("social_network_ensure_permissions:" + network.name().toLowerCase(), errorPayload);
	}
}
