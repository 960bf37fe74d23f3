/*
 * Passes itself as the listener to each view it opens, so that view's result comes back to this
 * handler as well.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Maps result codes from an activity to the next view to open or to hiding Galvera.
 */
final class ActivityResultHandler
  implements ActivityResultListener
{
  final GalveraWebAppEventImplementation webApp;

  ActivityResultHandler(GalveraWebAppEventImplementation webApp)
  {
    this.webApp = webApp;
  }

  public final void onActivityResult(int resultCode, Intent data, Bundle extras)
  {
    switch (resultCode)
    {
    case 50001:
      // Uses the path from the extras, or the configured default path when there is none. The
      // extras bundle must be non-null here.
      ViewLauncher.openSocial(extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")), OpenType.CURRENT_ACTIVITY, this);
      return;
    case 50002:
      ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this, 0);
      return;
    case 50003:
    {
      JSONObject videoData = null;
      try
      {
        // A missing videoData key is parsed as an empty object. A malformed value leaves videoData
        // null, and the player is then opened with null.
        videoData = new JSONObject(extras.getString("videoData", "{}"));
      }
      catch (Exception e)
      {
        GalveraLog.warning("Could not form JSONData");
      }
      ViewLauncher.openVideoPlayer(videoData, OpenType.NEW_ACTIVITY, this);
      return;
    }
    case 50100:
      // Hides Galvera and opens no further view.
      Galvera.hideGalvera();
      return;
    default:
      GalveraLog.info("Unhandled resultCode: " + resultCode);
      return;
    }
  }
}
