/*
 * Forwards a selected side menu row's JSON parameters as a sidemenu_row_selected event to the web
 * view of the overlay view's controller.
 */
package com.galvera.Galvera.view;

import org.json.JSONObject;

final class SideMenuRowListener implements SideMenuListener {

    final NativeOverlayView socialView;

    SideMenuRowListener(final NativeOverlayView socialView) {
        this.socialView = socialView;
    }

    @Override
    public void onSideMenuItem(JSONObject rowParams) {
        socialView.controller.webView.sendEvent("sidemenu_row_selected", rowParams);
    }
}
