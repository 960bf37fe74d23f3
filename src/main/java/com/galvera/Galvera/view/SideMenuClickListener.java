/*
 * A click on the side menu button hides the overlay, which hides the button and sends
 * native_overlay_hide to the page.
 */
package com.galvera.Galvera.view;

import android.view.View;
import android.view.View.OnClickListener;

final class SideMenuClickListener implements OnClickListener {

	final NativeOverlayView overlay;

	SideMenuClickListener(NativeOverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onClick(View v) {
		overlay.hideOverlay();
	}
}
