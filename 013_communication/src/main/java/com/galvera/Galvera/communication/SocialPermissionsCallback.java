package com.galvera.Galvera.communication;

import java.util.List;

import com.galvera.Galvera.communication.socialnetworks.PermissionsListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the result of a permissions request to the web view under an event named after the
 * lower-cased network.
 */
final class SocialPermissionsCallback
  implements PermissionsListener
{
  final JSONObject permissionsRequest;
  final SocialNetwork socialNetwork;
  final GalveraWebAppEventImplementation webApp;

  SocialPermissionsCallback(GalveraWebAppEventImplementation paramGalveraWebAppEventImplementation, JSONObject paramJSONObject, SocialNetwork paramSocialNetwork)
  {
    this.webApp = paramGalveraWebAppEventImplementation;
    this.permissionsRequest = paramJSONObject;
    this.socialNetwork = paramSocialNetwork;
  }

  public final void onError(Exception paramException)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // An error event holds only the exception text, not the original request.
      localJSONObject.put("error", paramException.toString());
    }
    catch (JSONException localJSONException)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_ensure_permissions:" + socialNetwork.name().toLowerCase(), localJSONObject);
  }

  public final void onSuccess(List paramList)
  {
    JSONArray localJSONArray = new JSONArray();
    for (String str : (List<String>) paramList)
      localJSONArray.put(str);
    try
    {
      // On success the granted permission list is written into the request object itself, which is
      // then sent back as the event.
      permissionsRequest.put("permissions", localJSONArray);
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_ensure_permissions:" + socialNetwork.name().toLowerCase(), permissionsRequest);
  }
}
