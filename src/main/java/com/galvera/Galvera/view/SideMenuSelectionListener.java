/*
 * Passes a selected side menu row to the page as a sidemenu_row_selected event, with the row's
 * JSON parameters unchanged.
 */
package com.galvera.Galvera.view;

import org.json.JSONObject;

final class SideMenuSelectionListener implements DataSelectionListener {

	final NativeOverlayView overlay;

	SideMenuSelectionListener(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onDataSelected(JSONObject params) {
		overlay.controller.webView.sendEvent("sidemenu_row_selected", params);
	}
}
