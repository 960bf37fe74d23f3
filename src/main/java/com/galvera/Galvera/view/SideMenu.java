/*
 * A side menu panel that turns SideMenuItem lists into buttons grouped under section labels and
 * reports taps as JSON to a DataSelectionListener. updateItems reuses existing buttons by item id
 * and creates new ones only for unknown ids. rebuildItems then refills the container and registers
 * every listed button in buttonsById again. Each button reports back through onItemSelected, where
 * the developer reset entry is handled locally instead of reaching the listener.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class SideMenu extends ViewOverlayPanel implements ItemIdListener {
	protected LinearLayout itemsContainer = null;
	protected ScrollView scrollView = null;
	private DataSelectionListener listener = null;
	
	private String lastGroupName = null;
	
	/**
	 * Holds the buttons from the last rebuild, keyed by item id. It is created on the first
	 * rebuild and lets the next updateItems reuse buttons.
	 */
	private HashMap buttonsById = null;
		
	public SideMenu(Context context)
	{
		super(context);
	}
	
	public final void setListener(DataSelectionListener listener)
	{
		this.listener = listener;
	}
	
	@Override public final void setView(View view)
	{
		super.setView(view);
		
		// setView must run before updateItems, since this container receives the buttons.
		this.itemsContainer = (LinearLayout) this.view.findViewById(R.id.sideMenuItemsContainer);
		this.scrollView = (ScrollView) this.view.findViewById(R.id.sideMenuScrollView);
		
		ViewUtils.setBackgroundCompat(this.view, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-bgcolor"))));
	}
	
	public final void updateItems(ArrayList items)
	{
		this.lastGroupName = null;
		
		ArrayList newMenuButtons = new ArrayList(items.size());
		SideMenuButton button = null;
		SideMenuItem item = null;
		for(int i = 0 ; i < items.size() ; i++) 
		{
			item = (SideMenuItem) items.get(i);
			button = null;
			
			// A known id reuses its button and removes it from the map, so a duplicate id later in
			// the same list gets a new button.
			if(this.buttonsById != null && item != null && this.buttonsById.containsKey(item.id))
			{
				button = (SideMenuButton) this.buttonsById.get(item.id);
			}
			
			if(button != null)
			{
				if(item != null && button != null)
				{
					button.setItem(item);
				}
				else
				{
					if(button != null)
					{
						GalveraLog.warning("Item was NULL while updating existing button with id: " + button.getItemId());
					}
				}
				
				this.buttonsById.remove(button.getItemId());
			}
			else if(item != null)
			{
				button = new SideMenuButton(this.context);
				button.setItem(item);
				button.setSideMenuListener(this);
			}
			else
			{
				GalveraLog.error("Current item is NULL");
			}
			
			if(button != null)
			{
				newMenuButtons.add(button);
			}
		}
		
		// Clearing drops buttons whose ids are no longer listed; rebuildItems registers the kept
		// ones again.
		if(this.buttonsById != null)
		{
			this.buttonsById.clear();
		}
		
		// An empty or all-null list skips the rebuild and leaves the old views in the container.
		if(newMenuButtons.size() > 0)
		{
			this.rebuildItems(newMenuButtons);
		}
	}
	
	private void rebuildItems(ArrayList menuItems)
	{
		SideMenuItem item = null;
		SideMenuButton menuItem = null;
		
		this.itemsContainer.removeAllViews();
		for(int i = 0 ; i < menuItems.size() ; i++)
		{
			menuItem = (SideMenuButton) menuItems.get(i);
			
			// A label is added whenever the group differs from the previous label, so groups A, A,
			// B, A give three labels: A, B, A. Buttons without a group get no label.
			if(menuItem.getGroupLabel() != null && !menuItem.getGroupLabel().equals(this.lastGroupName))
			{
				View label = this.createGroupLabel(menuItem.getGroupLabel());
				
				this.lastGroupName = menuItem.getGroupLabel();
				this.itemsContainer.addView(label);
			}
			
			this.itemsContainer.addView(menuItem.view, menuItem.view.getLayoutParams());
			addButtonById(menuItem);
		}
		
		// In a dev environment a reset entry with its own DEVELOPER label is appended. It is
		// created anew on each rebuild and is never stored in buttonsById.
		if(DeviceInfo.isDevEnvironment())
		{
			item = new SideMenuItem(null);
			item.id = "reset_identifier";
			item.text = "Reset identifier";
			item.groupLabel = "DEVELOPER";
			menuItem = new SideMenuButton(this.context);
			menuItem.setItem(item);
			menuItem.setSideMenuListener(this);
			
			View label = this.createGroupLabel(item.groupLabel);
			this.itemsContainer.addView(label);
			this.itemsContainer.addView(menuItem.view, menuItem.view.getLayoutParams());
		}
	}
	
	private View createGroupLabel(String title)
	{
		View result = null;
		TextView label = null;
		
		result = this.inflate(R.layout.galvera_sidemenu_grouplabel);
		label = (TextView) result.findViewById(R.id.galveraGroupLabelText);
		
		label.setText(title);
		
		ViewUtils.setBackgroundCompat(result, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-section-bgcolor"))));
		label.setTextColor(Color.parseColor(Theme.getColor("sidemenu-section-color")));
		return result;
	}

	@Override public final void onItemSelected(String id)
	{
		if(id == null)
		{
			return;
		}
		
		// reset_identifier is the developer entry's id; it resets verification and is not reported
		// to the listener.
		if(id.equals("reset_identifier"))
		{
			AccountManager.resetVerification();
		}
		else
		{
			// Other ids reach the listener as {"id": id}; if building the JSON fails, nothing is
			// reported.
			JSONObject json = null;
			
			try
			{
				json = new JSONObject();
				json.put("id", id);
			}
			catch (Exception ex)
			{
				GalveraLog.error("Could not create data with id: " + id);
				return;
			}
			
			if(this.listener != null)
			{
				this.listener.onDataSelected(json);
			}
		}
	}
	
	private void addButtonById(SideMenuButton button)
	{
		if(this.buttonsById == null)
		{
			this.buttonsById = new HashMap();
		}
		
		if(this.buttonsById == null || button == null)
		{
			return;
		}
		
		this.buttonsById.put(button.getItemId(), button);
	}
}
