/*
 * Lays the top bar, web view and cover out to the right of the side menu view, so the menu stays
 * visible beside them, and hides the top bar's controls; it is posted for large screens in
 * landscape. RIGHT_OF is resolved by view id, so the side menu view must have an id for these
 * rules to place anything.
 */
package com.galvera.Galvera.view;

import android.widget.RelativeLayout;

final class OpenSideMenuLayoutRunnable implements java.lang.Runnable {

	final NativeOverlayView overlay;

	OpenSideMenuLayoutRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) overlay.controller.topBar.getView().getLayoutParams();
		topParams.addRule(RelativeLayout.RIGHT_OF, overlay.controller.sideMenu.getView().getId());

		RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) overlay.controller.webView.getLayoutParams();
		webViewParams.addRule(RelativeLayout.RIGHT_OF, overlay.controller.sideMenu.getView().getId());
		// Setting the params again asks for a new layout.
		overlay.controller.webView.setLayoutParams(webViewParams);

		RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) overlay.controller.webViewCover.getLayoutParams();
		coverParams.addRule(RelativeLayout.RIGHT_OF, overlay.controller.sideMenu.getView().getId());
		overlay.controller.webViewCover.setLayoutParams(coverParams);

		overlay.controller.topBar.hideControls();
	}
}
