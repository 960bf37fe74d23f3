/*
 * Reports the result of a social network permission request to the web app view. The message is
 * named social_network_ensure_permissions plus the network name in lower case. On success the
 * accepted names are stored under "permissions" in the original request object, which is sent
 * back. On error a new object carrying only the error text is sent.
 */
package com.galvera.Galvera.communication;

import java.util.List;

import com.galvera.Galvera.communication.socialnetworks.PermissionsListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SocialPermissionsCallback
  implements PermissionsListener
{
  final JSONObject permissionsRequest;
  final SocialNetwork socialNetwork;
  final GalveraWebAppEventImplementation webApp;

  SocialPermissionsCallback(GalveraWebAppEventImplementation webApp, JSONObject permissionsRequest, SocialNetwork socialNetwork)
  {
    this.webApp = webApp;
    this.permissionsRequest = permissionsRequest;
    this.socialNetwork = socialNetwork;
  }

  public final void onError(Exception error)
  {
    JSONObject response = new JSONObject();
    try
    {
      response.put("error", error.toString());
    }
    catch (JSONException e)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_ensure_permissions:" + socialNetwork.name().toLowerCase(), response);
  }

  public final void onSuccess(List accepted)
  {
    JSONArray granted = new JSONArray();
    // Each element is cast to String, and the list order is kept in the array.
    for (String permission : (List<String>) accepted)
      granted.put(permission);
    try
    {
      // Replaces any "permissions" value the request object already had.
      permissionsRequest.put("permissions", granted);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_ensure_permissions:" + socialNetwork.name().toLowerCase(), permissionsRequest);
  }
}
