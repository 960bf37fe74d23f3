/*
 * Callbacks from the top bar to its owner; TopBarEventHandler implements them for
 * NativeOverlayView.
 */
package com.galvera.Galvera.view;

public interface TopBarListener {
	public void onDrag(float translation);

	public void onDragEnd(float translation);

	public void onMenuTap();

	public void onPressStart();

	public void onActionSelected(String id);

	public void onCloseRequested();

	public void onShareRequested();
}
