package com.galvera.Galvera.view;

/**
 * Callbacks from TopBar: drag positions, menu and close presses, and the action button id.
 */
public interface TopBarSideMenuListener {

    public void onDragStart();
	public void onDrag(float position);
	public void onDragEnd(float position);

	public void open();
	public void close();

	public void onUrlChanged(String url);
}
