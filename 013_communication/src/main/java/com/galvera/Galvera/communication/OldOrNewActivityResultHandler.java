/*
 * Handles the result of a view opened in OLD_OR_NEW_ACTIVITY mode. Code 50001 opens the path from
 * the extras, or the configured default path when there is none, in the same mode and with this
 * handler as listener again. Any other code is only logged.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.app.ConfigStore;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewLauncher;

final class OldOrNewActivityResultHandler
  implements ActivityResultListener
{
  final GalveraWebAppEventImplementation webApp;

  OldOrNewActivityResultHandler(GalveraWebAppEventImplementation paramGalveraWebAppEventImplementation)
  {
    this.webApp = paramGalveraWebAppEventImplementation;
  }

  public final void onActivityResult(int paramInt, Intent paramIntent, Bundle paramBundle)
  {
    switch (paramInt)
    {
    case 50001:
      // The extras bundle must be non-null for this code, because getString is called on it
      // directly.
      ViewLauncher.openPath(paramBundle.getString("path", ConfigStore.getString("kGalveraDefaultPathKey")), ActivityMode.OLD_OR_NEW_ACTIVITY, this);
      return;
    default:
      GalveraLog.info("Unhandled resultCode: " + paramInt);
      return;
    }
  }
}
