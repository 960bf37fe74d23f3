/*
 * Side menu that turns a list of SideMenuItems into buttons in a scroll view, reusing a button
 * when its item id comes back. updateItems collects reused and new buttons, then rebuildItems
 * clears the container, adds a group header wherever the label changes, and records each button by
 * id for the next update. In a dev environment a reset button under its own developer header goes
 * last. Selections return through onItemSelected: the reset id resets verification, any other id
 * goes to the data listener as JSON with an "id" key.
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

public final class SideMenuView extends BaseView implements ItemIdListener {
	protected LinearLayout itemsContainer;
	protected ScrollView scrollView;
	private DataSelectionListener dataListener;
	private String lastGroupLabel;
	/**
	 * Item id to button from the last rebuild; null until a rebuild adds its first button.
	 */
	private HashMap buttonsById;
	
	public SideMenuView(Context context) {
		super(context);
		this.itemsContainer = null;
		this.scrollView = null;
		this.dataListener = null;
		this.lastGroupLabel = null;
		this.buttonsById = null;
	}
	
	public final void setDataListener(DataSelectionListener listener) {
		this.dataListener = listener;
	}
	
	@Override
	public final void setView(View view) {
		super.setView(view);
		this.itemsContainer = (LinearLayout)this.view.findViewById(R.id.sideMenuItemsContainer);
		this.scrollView = (ScrollView)this.view.findViewById(R.id.sideMenuScrollView);
		ViewUtils.setBackgroundCompat(this.view, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-bgcolor"))));
	}
	
	/**
	 * Buttons whose id matches an item are reused and removed from the map, so leftovers are
	 * dropped when the map is cleared. A null item is logged and skipped. An empty list
	 * leaves the container unchanged.
	 */
	public final void updateItems(ArrayList items) {
		// Reset so the first labelled button of this update gets a header.
		this.lastGroupLabel = null;
		// items must not be null, but null entries are allowed.
		ArrayList views = new ArrayList(items.size());
		int index = 0;
		while(index < items.size()) {
			SideMenuItem current = (SideMenuItem)items.get(index);
			// Example: map holds a and b, items are [b, c]: b is updated and taken out of the map,
			// c is built new, the leftover a is dropped at the clear, and the rebuild shows b then
			// c. A duplicate id finds its button already taken out, so it gets a new one.
			SideMenuButton oldView = this.findExistingButtonById(current), newView = null;
			if(oldView != null) {
				newView = this.updateOldView(oldView, current);
				this.removeButton(newView);
			}
			else if(current != null) {
				newView = this.initNewView(current);
			}
			else {
				GalveraLog.error("Current item is NULL");
			}
			if(newView != null) {
				views.add(newView);
			}
			index = index + 1;
		}
		// Cleared even when nothing is rebuilt; rebuildItems refills it.
		if(this.buttonsById != null) {
			this.buttonsById.clear();
		}
		if(views.size() > 0) {
			this.rebuildItems(views);
		}
	}

	private SideMenuButton findExistingButtonById(SideMenuItem forData) {
		if(this.buttonsById != null && forData != null && this.buttonsById.containsKey(forData.id)) {
			return (SideMenuButton)this.buttonsById.get(forData.id);
		}
		else {
			return null;
		}
	}

	private void removeButton(SideMenuButton view) {
		if(this.buttonsById != null && view != null) {
			this.buttonsById.remove(view.getItemId());
		}
	}

	private SideMenuButton updateOldView(SideMenuButton oldView, SideMenuItem withData) {
		if(withData != null && oldView != null) {
			oldView.setItem(withData);
			return oldView;
		}
		else {
			if(oldView != null) {
				GalveraLog.info(new StringBuilder("Item was NULL while updating existing button with id: ").append(oldView.getItemId()).toString());
			}
			return oldView;
		}
	}
	
	private SideMenuButton initNewView(SideMenuItem withData) {
		SideMenuButton newView;
		if(withData != null) {
			newView = new SideMenuButton(this.context);
			newView.setItem(withData);
			newView.setSideMenuListener(this);
			return newView;
		}
		else {
			return null;
		}
	}

	private void rebuildItems(ArrayList items) {
		this.itemsContainer.removeAllViews();
		int index = 0;
		while(index < items.size()) {
			SideMenuButton current = (SideMenuButton)items.get(index);
			// A header is added only when the label differs from the last one emitted; null labels
			// add none and keep the last label. Labels [A, A, null, A] give one header, before the
			// first button.
			if(current.getGroupLabel() != null && !current.getGroupLabel().equals(this.lastGroupLabel)) {
				View groupLabel = this.createGroupLabel(current.getGroupLabel());
				this.lastGroupLabel = current.getGroupLabel();
				this.itemsContainer.addView(groupLabel);
			}
			this.itemsContainer.addView(current.view, current.view.getLayoutParams());
			if(this.buttonsById == null) {
				this.buttonsById = new HashMap();
			}
			if(this.buttonsById != null && current != null) {
				this.buttonsById.put(current.getItemId(), current);
			}
			index = index + 1;
		}
		// The reset button gets a DEVELOPER header regardless of the previous label and is not put
		// in buttonsById, so each rebuild creates it anew.
		if(DeviceInfo.isDevEnvironment()) {
			SideMenuItem resetTrackingId = new SideMenuItem((JSONObject)null);
			resetTrackingId.id = "reset_identifier";
			resetTrackingId.text = "Reset identifier";
			resetTrackingId.groupLabel = "DEVELOPER";
			SideMenuButton resetButton = new SideMenuButton(this.context);
			resetButton.setItem(resetTrackingId);
			resetButton.setSideMenuListener(this);
			View groupLabel = this.createGroupLabel(resetTrackingId.groupLabel);
			this.itemsContainer.addView(groupLabel);
			this.itemsContainer.addView(resetButton.view, resetButton.view.getLayoutParams());
		}
		return;
	}
	
	private View createGroupLabel(String label) {
		View view = this.inflate(R.layout.galvera_sidemenu_grouplabel);
		TextView labelView = (TextView)view.findViewById(R.id.galveraGroupLabelText);
		labelView.setText(label);
		ViewUtils.setBackgroundCompat(view, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-section-bgcolor"))));
		labelView.setTextColor(Color.parseColor(Theme.getColor("sidemenu-section-color")));
		return view;
	}
	
	public final void onItemSelected(String value) {
		if(value != null) {
			// The reserved id only resets verification and is never forwarded.
			if(value.equals("reset_identifier")) {
				AccountManager.resetVerification();
				return;
			}
			else {
				JSONObject json = new JSONObject();
				// If building the JSON fails, the error is logged and nothing is forwarded; with
				// no listener set the selection is also dropped.
				try {
					json.put("id", value);
				}
				catch(Exception e) {
					GalveraLog.error(new StringBuilder("Could not create data with id: ").append(value).toString());
					return;
				}
				if(this.dataListener != null) {
					this.dataListener.onDataSelected(json);
				}
			}
		}
		return;
	}
}
