/*
 * Undoes the side-by-side layout: new params without RIGHT_OF rules give the top bar full width at
 * its current height and let the web view and cover fill the parent.
 */
package com.galvera.Galvera.view;

import android.widget.RelativeLayout;

final class ResetLayoutRunnable implements java.lang.Runnable {
	final NativeOverlayView overlay;

	ResetLayoutRunnable(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.controller.topBar.getView().getLayoutParams();
		final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, params.height);
		overlay.controller.topBar.getView().setLayoutParams(topParams);

		final RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.controller.webView.setLayoutParams(webviewParams);
		// The web view and cover share one params object, and both fill the parent with no rules.
		overlay.controller.webViewCover.setLayoutParams(webviewParams);
	}
}
