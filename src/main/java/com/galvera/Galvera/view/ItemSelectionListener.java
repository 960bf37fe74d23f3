/*
 * One method, called with the string of the item selected.
 */
package com.galvera.Galvera.view;

public interface ItemSelectionListener
{
	public void onItemSelected(String item);
}
