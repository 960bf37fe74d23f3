package com.galvera.Galvera.communication;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.socialnetworks.LoginListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

/**
 * Fills the shared login result object and sends it as a login event for the given network.
 */
final class SocialLoginCallback
  implements LoginListener
{
  final JSONObject loginResult;
  final GalveraWebAppEventImplementation webApp;

  SocialLoginCallback(GalveraWebAppEventImplementation paramGalveraWebAppEventImplementation, JSONObject paramJSONObject)
  {
    this.webApp = paramGalveraWebAppEventImplementation;
    this.loginResult = paramJSONObject;
  }

  public final void onError(SocialNetwork paramSocialNetwork, Exception paramException)
  {
    try
    {
      // The result object is reused, so fields set by an earlier call stay in the event.
      loginResult.put("error", paramException.toString());
    }
    catch (JSONException localJSONException)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_login:" + paramSocialNetwork.name().toLowerCase(), loginResult);
  }

  public final void onSuccess(SocialNetwork paramSocialNetwork, String paramString1, long paramLong, String paramString2)
  {
    try
    {
      loginResult.put("access_token", paramString1);
      loginResult.put("scopes", paramString2);
      // The expiry is passed through as given; no unit is set here.
      loginResult.put("expires_at", paramLong);
    }
    catch (JSONException localJSONException)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_login:" + paramSocialNetwork.name().toLowerCase(), loginResult);
  }
}
