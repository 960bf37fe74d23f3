package com.galvera.Galvera;

import android.os.Bundle;

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import org.json.JSONObject;

/**
 * Runnable that opens an Galvera view chosen by the result code, always as a new activity on the
 * owner's UI activity.
 */
final class ActivityResultTask implements Runnable {
    final Bundle data;

    final int resultCode;

    final ActivityResultBridge owner;

    ActivityResultTask(final ActivityResultBridge galveraController, final int resultCode, final Bundle data) {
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
                ViewLauncher.openSocial(this.data.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")), OpenType.NEW_ACTIVITY, this.owner);
                return;
            }
            case 50003: {
                JSONObject jsonSession = null;
                // Missing "videoData" parses as "{}", an empty object; malformed JSON leaves
                // jsonSession null, and openVideoPlayer still runs with that null.
                try {
                    jsonSession = new JSONObject(this.data.getString("videoData", "{}"));
                } catch (Exception e) {
                    GalveraLog.warning("Could not form JSONData");
                }
                ViewLauncher.openVideoPlayer(jsonSession, OpenType.NEW_ACTIVITY, this.owner);
                return;
            }
            case 50004: {
                // A missing "sessionId" passes null to openVideoEditor.
                ViewLauncher.openVideoEditor(this.data.getString("sessionId", null), OpenType.NEW_ACTIVITY, this.owner);
                return;
            }
            case 50002: {
                ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, this.owner, 0);
                return;
            }
        }
    }
}
