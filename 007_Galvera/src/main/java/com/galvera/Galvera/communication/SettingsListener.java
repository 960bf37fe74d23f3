/*
 * Callbacks SettingsStore fires when settings are loaded, changed or reset.
 */
package com.galvera.Galvera.communication;

public interface SettingsListener {

	void onSettingsLoaded();
	void onSettingsChanged();
	void onSettingsReset();
}
