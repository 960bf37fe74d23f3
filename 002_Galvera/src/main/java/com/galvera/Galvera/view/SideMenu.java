/*
 * Builds the side menu's list of buttons inside a scrolling container and turns button taps into
 * menu actions. After onViewCreated has found the container, addButtons replaces the whole list.
 * It inserts a themed group label wherever a button's getExternalUrl value differs from the one
 * before it. On developer devices it also appends a "DEVELOPER" group with a reset button. Each
 * button reports taps back through onItemSelected, which either runs the developer reset or wraps
 * the id in a JSON object for the MenuListener.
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
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.tools.DeveloperTools;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class SideMenu extends BaseView implements SideMenuButton.ItemListener {

	protected LinearLayout itemsContainer = null;
	protected ScrollView scrollView = null;
	MenuListener listener = null;
	/**
	 * Reset by each addButtons call, so every new list starts with its first group label.
	 */
	String lastGroup = null;

	public interface MenuListener {
		public void onMenuAction(JSONObject data);
	}

	/**
	 * Maps each button's playId to its button and is filled by addButton. It is created lazily on
	 * first use, and a later button with the same playId replaces the earlier entry.
	 */
	HashMap<String, SideMenuButton> buttonsById = null;


	public SideMenu(Context context) {
		super(context);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// onViewCreated must run before addButtons, because addButtons writes into the
		// itemsContainer found here.
		itemsContainer = (LinearLayout)rootView.findViewById(R.id.sideMenuItemsContainer);
		scrollView = (ScrollView)rootView.findViewById(R.id.sideMenuScrollView);

		//Set menu background color
		IdGenerator.setBackground(rootView, 
				new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-bgcolor"))));

	}

	final void addButtons(ArrayList<SideMenuButton> buttons) {
		//Empty existing buttons
		itemsContainer.removeAllViews();
		lastGroup = null;

		//Append new buttons
		for (int i=0;i<buttons.size();i++) {
			SideMenuButton sideMenuButton = buttons.get(i);
			
			// A label is added only where the value changes, so equal values are grouped only when
			// their buttons are adjacent. For values A, A, B, A the list gets labels A, B and then
			// A again.
			if (sideMenuButton.getExternalUrl() != null && 
					!sideMenuButton.getExternalUrl().equals(lastGroup)) {
				//Add a group label
				View label = createGroupLabel(sideMenuButton.getExternalUrl());
				lastGroup = sideMenuButton.getExternalUrl();
				
				itemsContainer.addView(label);
			}
			itemsContainer.addView(sideMenuButton.rootView, sideMenuButton.rootView.getLayoutParams());
			
			this.addButton(sideMenuButton);

		}
		
		// The developer entry gets its own label because it is added after the loop without
		// comparing against lastGroup. Its listener is this menu, so a tap arrives in
		// onItemSelected with the id reset_identifier.
		if (DeviceInfo.isDeveloperDevice()) {
			//Add developer tools buttons
			SideMenuItem item = new SideMenuItem(null);
			item.id = "reset_identifier";
			item.header = "Reset identifier";
			item.externalUrl = "DEVELOPER";	
			SideMenuButton button = new SideMenuButton(context);
			button.setData(item);
			button.listener = this;
			
			View label = createGroupLabel(item.externalUrl);
			itemsContainer.addView(label);
			
			itemsContainer.addView(button.rootView, button.rootView.getLayoutParams());
			
		}

	}

	private View createGroupLabel(String text) {
		View label = inflate(R.layout.galvera_sidemenu_grouplabel);
		TextView labeltext = (TextView) label.findViewById(R.id.galveraGroupLabelText);
		labeltext.setText(text);

		IdGenerator.setBackground(label, new ColorDrawable(
						Color.parseColor(Theme.getColor("sidemenu-section-bgcolor"))));

		labeltext.setTextColor(Color.parseColor(Theme.getColor("sidemenu-section-color")));

		return label;
	}

	@Override
	public void onItemSelected(String data) {
		// Developer tool runs directly, other items are sent as menu action
		if (data != null) {
			
			// A null id, from a button whose item never set one, is ignored entirely by the
			// enclosing check.
			if (data.equals("reset_identifier")) {
				DeveloperTools.resetIdentifier();
				
			} else {
			
				// Only the id is sent. With no listener set, the object is built and then the tap
				// goes nowhere.
				JSONObject response = new JSONObject();
				try {
					response.put("id", data);
				} catch (Exception err) {
					GalveraLog.warning("Could not create data with id: " + data);
					return;
				}
				if (listener != null)
					listener.onMenuAction(response);
			}
		}
	}


	private void addButton(SideMenuButton ap) {
		if (buttonsById == null)
			buttonsById = new HashMap<String, SideMenuButton>();

		if (buttonsById != null && ap != null)
			buttonsById.put(ap.playId, ap);
	}

}
