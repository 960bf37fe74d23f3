/*
 * Handles results for screens opened as OpenType.OLD_OR_NEW_ACTIVITY. Result code 50001 opens the
 * social view at a path in the same mode with this handler as listener again, and every other code
 * is only logged.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

final class OldOrNewActivityResultHandler implements ActivityResultListener {

	final GalveraWebAppEventImplementation owner;

    OldOrNewActivityResultHandler(GalveraWebAppEventImplementation implementation) {
        owner = implementation;
    }

    public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
        switch(resultCode) {
        case 50001:
        	// Without a "path" key the configured default path is used; a null bundle throws
        	// NullPointerException here.
        	String path = bundle.getString("path", Config.getConfigValue("kGalveraDefaultPathKey"));
        	// Passing this as listener routes the next screen's result back to this handler.
        	ViewLauncher.openSocial(path, OpenType.OLD_OR_NEW_ACTIVITY, this);
        	return;
        default:
			StringBuilder builder = new StringBuilder();
			StringBuilder withCode = builder.append("Unhandled resultCode: ");
			withCode = withCode.append(resultCode);
			String logMessage = withCode.toString();
			GalveraLog.info(logMessage);
			break;
	    }
    }
}
