/*
 * Handles the server's answer to the settings request. On success it replaces
 * DeviceSettings.settings with the reply, logs its debug text, saves it to settings.json and
 * notifies "updated". On failure it schedules a SettingsRetryTask 5000 ms later, and it notifies
 * "failed" once retryCount passes 4.
 */
package com.galvera.Galvera.communication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsLoadCallback implements ApiCallback
{

    SettingsLoadCallback()
    {
    }

    public final void onProgress(long progress)
    {
    }

    public final void onFailure(Exception err)
    {
        if(DeviceSettings.retryCount > 4)
        {
            GalveraLog.info((new StringBuilder("Giving up loading settings after ")).append(DeviceSettings.retryCount).append(" tries").toString());
            DeviceSettings.notifySettingsFailed();
        } else
        {
            DeviceSettings.retryCount = 1 + DeviceSettings.retryCount;
            GalveraLog.info("Failed to load settings from server, retry in 5 seconds");
            // Each retry uses a new Timer and fires once.
            Timer timer = new Timer();
            SettingsRetryTask taskUpload = new SettingsRetryTask(this);
            timer.schedule(taskUpload, 5000L);
        }
    }

    public final void onSuccess(Object result)
    {
        JSONObject map = (JSONObject) result;
        DeviceSettings.settingsLoaded = true;
        ArrayList changedKeys = new ArrayList();
        // The changed keys are those in the reply that are new or not equal to the current value.
        // Keys missing from the reply are not counted.
        Iterator iterator = map.keys();
        while(iterator.hasNext())
        {
            String key = (String)iterator.next();
                try
                {
                    if(DeviceSettings.settings == null || !DeviceSettings.settings.has(key) || !DeviceSettings.settings.get(key).equals(map.get(key)))
                        changedKeys.add(key);
                }
                catch(JSONException e)
                {
                e.printStackTrace();
                }

            }

        // The whole reply replaces settings, so keys absent from it are dropped rather than
        // merged.
        DeviceSettings.settings = map;

        DeviceSettings.logDebugMessages(DeviceSettings.settings);
        FileStorage.writeText(DeviceSettings.getSettingsPath(), DeviceSettings.settings.toString());
        changedKeys.toArray(new String[changedKeys.size()]);
        DeviceSettings.notifySettingsUpdated();
    }
}
