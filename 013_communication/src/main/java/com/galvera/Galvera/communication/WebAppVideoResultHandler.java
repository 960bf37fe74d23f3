/*
 * Handles a video activity's result for the web app. Any JSON under "data" in the extras is first
 * sent as a video_updated message, whatever the result code. After that, code 50001 loads a page
 * into the view, and other codes are only logged.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;

import org.json.JSONException;
import org.json.JSONObject;

final class WebAppVideoResultHandler
  implements ActivityResultListener
{
  final GalveraWebAppEventImplementation webApp;

  WebAppVideoResultHandler(GalveraWebAppEventImplementation webApp)
  {
    this.webApp = webApp;
  }

  public final void onActivityResult(int resultCode, Intent data, Bundle extras)
  {
    if ((extras != null) && (extras.containsKey("data")))
    {
      try
      {
        // A malformed data string is only printed, and the result code is still handled below.
        JSONObject videoData = new JSONObject(extras.getString("data"));
        if (webApp.webAppView != null)
          webApp.webAppView.sendMessage("video_updated", videoData);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    switch (resultCode)
    {
    case 50001:
    {
      // A null bundle falls back to the default path.
      String path = (extras != null) ? extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")) : Config.getConfigValue("kGalveraDefaultPathKey");
      // The URL is the configured base URL and the path joined directly, with no separator added.
      if (webApp.webAppView != null)
        webApp.webAppView.loadUrl(Config.getConfigValue("kGalveraBaseWebUrlKey") + path);
      return;
    }
    default:
      GalveraLog.info("Unhandled result code: " + resultCode);
    }
  }
}
