/*
 * Callback for a selected item's id; SideMenuView implements it for its buttons.
 */
package com.galvera.Galvera.view;

public interface ItemIdListener {
	public void onItemSelected(String itemId);
}
