/*
 * Builds the side menu's list of item buttons from a list of MenuItems and turns button taps into
 * callbacks. updateItems reuses the button kept in the itemButtons map for each item id, creates
 * buttons for new ids, clears the map, and then rebuilds the container through addItemViews, which
 * fills the map again. When Features.isEnabled() is true, a "Reset identifier" button is added
 * last; it is not put in the map. Taps arrive through onItemSelected: that id resets the device
 * identifier, and any other id is sent to the SideMenuListener as {"id": ...}. bindView must run
 * before updateItems, since both the container and the scroll view are found there.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.DeviceIdentifier;
import com.galvera.Galvera.data.MenuItem;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Features;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** Galvera side menu.
 * 
 *
 */
public final class SideMenu extends BaseLayout implements ItemSelectionListener
{
	protected LinearLayout itemsContainer   = null;
	protected ScrollView scrollView         = null;
	
	private SideMenuListener listener       = null;
	/**
	 * Maps item id to button. It holds the buttons currently shown, so a later update can reuse
	 * them.
	 */
	private HashMap itemButtons             = null;
	
	public SideMenu(Context context)
	{
		super(context);
	}
	
	public final void setListener(SideMenuListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void bindView(View viewToBeBound)
	{
		super.bindView(viewToBeBound);
		this.itemsContainer = (LinearLayout) rootView.findViewById(R.id.sideMenuItemsContainer);
		this.scrollView = (ScrollView) rootView.findViewById(R.id.sideMenuScrollView);
	}
	
	/**
	 * Buttons whose id is still present are reused and taken out of the map; others are created. A
	 * null item is logged and gets no button in the list.
	 */
	public final void updateItems(ArrayList itemArray)
	{
		SideMenuItemButton button       = null;
    	SideMenuItemButton currentButton = null;
		MenuItem currentItem             = null;
		int size = 0; 
		// The size is saved once and used as both the list capacity and the loop bound.
		ArrayList buttonArray = new ArrayList(size = itemArray.size()); 
		int i = 0;
		for(i = 0; i < size; ++i) {
			currentItem = (MenuItem) itemArray.get(i);
			button = null;
			// For a null item this returns null, which leads to the error log below.
			currentButton = getButtonWithId(currentItem);
			
			if(currentButton == null) {
	        	if(currentItem != null) {
	        		button = new SideMenuItemButton(context);
	        		button.setItem(currentItem);
	        		button.setListener(this);
	        	} else {
	        		GalveraLog.error("Current item is NULL");
	        	}
	        } else {
	            button = setItemForButton(currentItem, currentButton);
	            // Taking the reused button out of the map means that a second item with the same
	            // id gets a new button instead of sharing this one.
	            button = removeItemFromMap(button);
	        }
			
			if(button != null) {
				buttonArray.add(button);
			}
		}
		
		// Clear old items from hashmap
        if(itemButtons != null) {
        	// Buttons not reused are dropped here. addItemViews then fills the map again with only
        	// the buttons shown.
        	itemButtons.clear();
        }
        
        // An empty result leaves the container untouched, so a list that is empty or all null
        // keeps the old views on screen. For example, with the map holding ids a and b and new
        // items [b, c], b is reused, c is created, and the container shows b and c.
        if(buttonArray.size() > 0) {
        	addItemViews(buttonArray);
        }
	}
	
	private SideMenuItemButton setItemForButton(MenuItem item, SideMenuItemButton button) {
		if(item != null && button != null) {
			button.setItem(item);
        } else if(button != null) {
        	GalveraLog.info("Item was NULL while updating existing button with id: " + button.getItemId());
        }
		return button;
	}
	
    /** Removes all views from current container and iterates throught the given button array
     *  and adds all buttons to the container. If the identifier reset feature is enabled 
     *  this also adds the button for that as the last item.
     * 
     * @param buttonArray Buttons to be added to container.
     */
    private void addItemViews(ArrayList buttonArray) {
    	itemsContainer.removeAllViews();
    	int i = 0;
    	for(i = 0; i < buttonArray.size(); ++i) {
    		SideMenuItemButton button = (SideMenuItemButton) buttonArray.get(i);
    		itemsContainer.addView(button.rootView, button.rootView.getLayoutParams());
    		
    		addButtonToMap(button);
    	}
    	
        // The reset button is made anew on every rebuild, with the id "reset_identifier", and is
        // never added to itemButtons.
        if(Features.isEnabled()) {
	        MenuItem reset_item = new MenuItem(null);
	        reset_item.id = "reset_identifier";
	        reset_item.title = "Reset identifier";
	        SideMenuItemButton resetButton = new SideMenuItemButton(context);
	        resetButton.setItem(reset_item);
	        resetButton.setListener(this);
	        itemsContainer.addView(resetButton.rootView, resetButton.rootView.getLayoutParams());
        }
    }
	
	private SideMenuItemButton getButtonWithId(MenuItem item) {
		SideMenuItemButton button = null;
		// The lookup is by item.id. A map not yet created, a null item or an unknown id all return
		// null.
		if(itemButtons != null && item != null && itemButtons.containsKey(item.id)) {
			button = (SideMenuItemButton) itemButtons.get(item.id);
		}
		return button;
	}
	
	private void addButtonToMap(SideMenuItemButton button) {
		if(itemButtons == null) {
			itemButtons = new HashMap();
		}
		
		if(itemButtons != null && button != null) {
			itemButtons.put(button.getItemId(), (SideMenuItemButton) button);
		}
	}
	
	private SideMenuItemButton removeItemFromMap(SideMenuItemButton button) {
		if(itemButtons != null && button != null) {
    		itemButtons.remove(button.getItemId());
    	}
		return button;
	}
	
	public final void onItemSelected(String buttonId)
	{
		// This is button inside side menu
		// Send simple JSON object

		if(buttonId != null) {
			// Any button with this id, including a menu item that uses it, resets the identifier
			// and is not sent to the listener.
			if(buttonId.equals("reset_identifier")) {
				DeviceIdentifier.reset();
			} else {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("id", buttonId);
				} catch (Exception e) {
					GalveraLog.error("Could not create data with id: " + buttonId);
					return;
				}
				
				// Without a listener the JSON is built and then dropped.
				if(listener != null) {
					listener.onSideMenuItem(jsonObject);
				}
			}
		}
	}
}
