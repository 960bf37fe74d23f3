/*
 * Callbacks that DeviceSettings sends for loaded, updated and failed settings.
 */
package com.galvera.Galvera.communication;

public interface SettingsListener
{

    public abstract void onSettingsLoaded();

    public abstract void onSettingsUpdated();

    public abstract void onSettingsFailed();
}
