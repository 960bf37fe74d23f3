/*
 * Receives a toolbar button press. The browser activity replays it on the UI thread.
 */
package com.galvera.Galvera.view.browser;

public interface ToolbarActionListener {
	void onToolbarAction(ToolbarAction action);
}
