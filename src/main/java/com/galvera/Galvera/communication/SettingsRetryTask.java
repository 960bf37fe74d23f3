/*
 * Timer task that sends the settings request again when it fires; that request brings a new
 * SettingsLoadCallback.
 */
package com.galvera.Galvera.communication;

import java.util.TimerTask;

final class SettingsRetryTask extends TimerTask
{

    final SettingsLoadCallback callback;

    SettingsRetryTask(SettingsLoadCallback loadCallback)
    {
        super();
        callback = loadCallback;
    }

    @Override
    public final void run()
    {
        DeviceSettings.requestSettings();
    }
}
