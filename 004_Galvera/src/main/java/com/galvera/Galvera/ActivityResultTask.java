package com.galvera.Galvera;

import android.os.Bundle;

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Runnable that opens an Galvera view chosen by the result code, always as a new activity on the
 * owner's UI activity.
 */
final class ActivityResultTask implements Runnable {
    final Bundle data;

    final int resultCode;

    final GalveraController owner;

    ActivityResultTask(final GalveraController galveraController, final int resultCode, final Bundle data) {
        super();
        this.owner = galveraController;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void run() {
        // Codes 50001 to 50004 each map to one view; any other code is only logged and nothing
        // opens.
        switch (this.resultCode) {
            default: {
                GalveraLog.debug("Unhandled resultCode: " + this.resultCode);
                return;
            }
            case 50001: {
                // A missing "path" extra falls back to the configured default path.
                ViewLauncher.openPath(this.data.getString("path", Config.get("kGalveraDefaultPathKey")), ActivityMode.NEW_ACTIVITY, this.owner.ui.activity);
                return;
            }
            case 50003: {
                JSONObject jsonSession = null;
                // Missing "videoData" parses as "{}", an empty object; malformed JSON leaves
                // jsonSession null, and openVideo still runs with that null.
                try {
                    jsonSession = new JSONObject(this.data.getString("videoData", "{}"));
                } catch (Exception e) {
                    GalveraLog.warning("Could not form JSONData");
                }
                ViewLauncher.openVideo(jsonSession, ActivityMode.NEW_ACTIVITY, this.owner.ui.activity);
                return;
            }
            case 50004: {
                // A missing "sessionId" passes null to openSession.
                ViewLauncher.openSession(this.data.getString("sessionId", null), ActivityMode.NEW_ACTIVITY, this.owner.ui.activity);
                return;
            }
            case 50002: {
                ViewLauncher.openMainView(ActivityMode.NEW_ACTIVITY, this.owner.ui.activity, 0);
                return;
            }
        }
    }
}
