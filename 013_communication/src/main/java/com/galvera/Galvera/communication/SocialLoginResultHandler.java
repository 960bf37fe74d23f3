package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the outcome of a social login activity into a login event for the web view, named after
 * the lower-cased network.
 */
final class SocialLoginResultHandler
  implements ActivityResultListener
{
  final SocialNetwork socialNetwork;
  final GalveraWebAppEventImplementation webApp;

  SocialLoginResultHandler(GalveraWebAppEventImplementation paramGalveraWebAppEventImplementation, SocialNetwork paramSocialNetwork)
  {
    this.webApp = paramGalveraWebAppEventImplementation;
    this.socialNetwork = paramSocialNetwork;
  }

  public final void onActivityResult(int paramInt, Intent paramIntent, Bundle paramBundle)
  {
    switch (paramInt)
    {
    // Code 50005 reports a cancel as an "error" field instead of a separate event.
    case 50005:
    {
      JSONObject localJSONObject2 = new JSONObject();
      try
      {
        localJSONObject2.put("error", "user cancelled");
      }
      catch (JSONException localJSONException2)
      {
      }
      if (webApp.webAppView != null)
        webApp.webAppView.sendMessage("social_network_login:" + socialNetwork.name().toLowerCase(), localJSONObject2);
      return;
    }
    case 50006:
    {
      String str = paramBundle.getString("data");
      try
      {
        // A missing or empty "data" string gives an empty object; bad JSON sends no event.
        JSONObject localJSONObject1 = ((str != null) && (str.length() > 0)) ? new JSONObject(str) : new JSONObject();
        if (webApp.webAppView != null)
          webApp.webAppView.sendMessage("social_network_login:" + socialNetwork.name().toLowerCase(), localJSONObject1);
      }
      catch (JSONException localJSONException1)
      {
      }
      return;
    }
    default:
      // Other result codes send nothing, so the web view gets no reply.
      return;
    }
  }
}
