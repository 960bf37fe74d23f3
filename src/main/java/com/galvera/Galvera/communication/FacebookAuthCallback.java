/*
 * Carries the web app, the login listener and the network into an SDK availability check, so
 * whichever login path the result picks has what it needs. The listener is used only on the SDK
 * path and the network only on the OAuth path.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.socialnetworks.LoginListener;
import com.galvera.Galvera.communication.socialnetworks.SdkEnabledListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;

final class FacebookAuthCallback
  implements SdkEnabledListener
{
  final LoginListener loginListener;
  final SocialNetwork socialNetwork;
  final GalveraWebAppEventImplementation webApp;

  FacebookAuthCallback(GalveraWebAppEventImplementation webApp, LoginListener loginListener, SocialNetwork socialNetwork)
  {
    this.webApp = webApp;
    this.loginListener = loginListener;
    this.socialNetwork = socialNetwork;
  }

  // Logs in through the Facebook SDK when it is available, otherwise through the OAuth flow.
  public final void onResult(boolean sdkEnabled)
  {
    if (sdkEnabled)
    {
      GalveraFacebook.startLogin(loginListener);
      return;
    }
    webApp.openOauthFlow(socialNetwork);
  }
}
