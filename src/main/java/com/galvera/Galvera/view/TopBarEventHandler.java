/*
 * Turns top bar gestures into side menu movement and page events. A drag moves the menu unless
 * swiping is disabled and counts its steps; on release, a gesture with fewer than two drag steps
 * counts as a tap, which sends topbar_tap to the page or closes an open menu. Action requests go
 * to the page as topbar_action, close requests go to Galvera.hideGalvera, and share requests hide
 * the overlay.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class TopBarEventHandler implements TopBarListener {
	/**
	 * Drag callbacks since the last press; it stays 0 while swiping is disabled, so every release
	 * then counts as a tap.
	 */
	private int tapCount;
	final   NativeOverlayView overlay;

	TopBarEventHandler(NativeOverlayView overlay) {
		this.overlay = overlay;

		tapCount = 0;
	}

	@Override
	public final void onDrag(float translation) {
		if (!overlay.isMenuSwipeDisabled()) {
			overlay.setSideMenuOffset(translation);
			tapCount++;
		}
	}

	@Override
	public final void onPressStart() {
		tapCount = 0;
	}

	@Override
	public final void onDragEnd(float translation) {
		if (!overlay.isMenuSwipeDisabled()) {
			// Releasing at half the menu width or more opens the menu.
			if (translation >= overlay.controller.sideMenu.getView().getWidth() / 2) {
				overlay.showSideMenu();
			} else {
				overlay.hideSideMenu();
			}
		}
		// Fewer than two drag steps counts as a tap: with the menu closed it goes to the page, and
		// with the menu open the menu closes.
		if (tapCount < 2 && !overlay.controller.isSideMenuVisible()) {
			overlay.controller.webView.sendEvent("topbar_tap", new JSONObject());
		} else if (tapCount < 2 && overlay.controller.isSideMenuVisible()) {
			overlay.hideSideMenu();
		}
	}

	@Override
	public final void onMenuTap() {
		if (overlay.controller.isSideMenuVisible()) {
			overlay.hideSideMenu();
			return;
		}
		overlay.showSideMenu();
	}

	@Override
	public final void onCloseRequested() {
		Galvera.hideGalvera();
	}

	@Override
	public final void onActionSelected(String id) {
		final JSONObject data = new JSONObject();
		try {
			// If put fails, the action is logged and not sent.
			data.put("id", id);
		} catch (Exception e) {
			GalveraLog.error("Could not create data with id: " + id);
			return;
		}
		overlay.sendMessage("topbar_action", data);
	}

	@Override
	public final void onShareRequested() {
		overlay.hideOverlay();
	}
}
