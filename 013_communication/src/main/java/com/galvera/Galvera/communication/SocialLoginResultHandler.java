/*
 * Turns the result of a social login activity into a social_network_login message for the web app
 * view, suffixed with the network name in lower case. Code 50005 sends an error saying the user
 * cancelled. Code 50006 sends the JSON found under "data" in the extras, and other codes send
 * nothing.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

import org.json.JSONException;
import org.json.JSONObject;

final class SocialLoginResultHandler
  implements ActivityResultListener
{
  final SocialNetwork socialNetwork;
  final GalveraWebAppEventImplementation webApp;

  SocialLoginResultHandler(GalveraWebAppEventImplementation webApp, SocialNetwork socialNetwork)
  {
    this.webApp = webApp;
    this.socialNetwork = socialNetwork;
  }

  public final void onActivityResult(int resultCode, Intent data, Bundle extras)
  {
    switch (resultCode)
    {
    case 50005:
    {
      JSONObject response = new JSONObject();
      try
      {
        response.put("error", "user cancelled");
      }
      catch (JSONException e)
      {
      }
      if (webApp.webAppView != null)
        webApp.webAppView.sendMessage("social_network_login:" + socialNetwork.name().toLowerCase(), response);
      return;
    }
    case 50006:
    {
      // The extras bundle must be non-null for this code.
      String result = extras.getString("data");
      try
      {
        // A missing or empty string becomes an empty object. Malformed JSON throws before the
        // send, so in that case no message goes out at all.
        JSONObject response = ((result != null) && (result.length() > 0)) ? new JSONObject(result) : new JSONObject();
        if (webApp.webAppView != null)
          webApp.webAppView.sendMessage("social_network_login:" + socialNetwork.name().toLowerCase(), response);
      }
      catch (JSONException e)
      {
      }
      return;
    }
    default:
      return;
    }
  }
}
