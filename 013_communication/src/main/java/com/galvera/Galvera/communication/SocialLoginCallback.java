/*
 * Relays the outcome of a social network login to the web app view. The message is named
 * social_network_login plus the network name in lower case and carries the loginResult object.
 * Success adds the token, scopes and expiry, failure adds the error text, and nothing is sent
 * while the view is null.
 */
package com.galvera.Galvera.communication;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.socialnetworks.LoginListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

final class SocialLoginCallback
  implements LoginListener
{
  /**
   * Both callbacks change this object in place, so the message also carries any fields the caller
   * set beforehand.
   */
  final JSONObject loginResult;
  final GalveraWebAppEventImplementation webApp;

  SocialLoginCallback(GalveraWebAppEventImplementation webApp, JSONObject loginResult)
  {
    this.webApp = webApp;
    this.loginResult = loginResult;
  }

  public final void onError(SocialNetwork network, Exception error)
  {
    try
    {
      loginResult.put("error", error.toString());
    }
    catch (JSONException e)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_login:" + network.name().toLowerCase(), loginResult);
  }

  public final void onSuccess(SocialNetwork network, String token, long expiration, String scopes)
  {
    try
    {
      loginResult.put("access_token", token);
      loginResult.put("scopes", scopes);
      // The long value is stored exactly as it was passed in.
      loginResult.put("expires_at", expiration);
    }
    catch (JSONException e)
    {
    }
    if (webApp.webAppView != null)
      webApp.webAppView.sendMessage("social_network_login:" + network.name().toLowerCase(), loginResult);
  }
}
