package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards returned video data to the web view, then reloads the web view on result code 50001.
 */
final class WebAppVideoResultHandler
  implements ActivityResultListener
{
  final GalveraWebAppEventImplementation webApp;

  WebAppVideoResultHandler(GalveraWebAppEventImplementation paramGalveraWebAppEventImplementation)
  {
    this.webApp = paramGalveraWebAppEventImplementation;
  }

  public final void onActivityResult(int paramInt, Intent paramIntent, Bundle paramBundle)
  {
    // The "data" event is sent whatever the result code; bad JSON is only printed.
    if ((paramBundle != null) && (paramBundle.containsKey("data")))
    {
      try
      {
        JSONObject localJSONObject = new JSONObject(paramBundle.getString("data"));
        if (webApp.webAppView != null)
          webApp.webAppView.sendMessage("video_updated", localJSONObject);
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    switch (paramInt)
    {
    case 50001:
    {
      // A null bundle falls back to the default path.
      String str = (paramBundle != null) ? paramBundle.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")) : Config.getConfigValue("kGalveraDefaultPathKey");
      if (webApp.webAppView != null)
        webApp.webAppView.loadUrl(Config.getConfigValue("kGalveraBaseWebUrlKey") + str);
      return;
    }
    default:
      GalveraLog.info("Unhandled result code: " + paramInt);
    }
  }
}
