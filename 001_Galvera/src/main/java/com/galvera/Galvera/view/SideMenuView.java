package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.identity.IdentifierManager;
import com.galvera.Galvera.data.MenuItemData;
import com.galvera.Galvera.data.ThemeColors;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.settings.DeveloperSettings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Side menu that reuses MenuItemView instances across updates, keyed by item id, and inserts group
 * labels between groups.
 */
public final class SideMenuView extends BaseView implements ItemIdListener {
	protected LinearLayout itemsContainer;
	protected ScrollView scrollView;
	private DataSelectionListener dataListener;
	private String lastGroupLabel;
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
	public final void bindView(View view) {
		super.bindView(view);
		this.itemsContainer = (LinearLayout)this.rootView.findViewById(R.id.sideMenuItemsContainer);
		this.scrollView = (ScrollView)this.rootView.findViewById(R.id.sideMenuScrollView);
		ViewUtils.setBackground(this.rootView, new ColorDrawable(Color.parseColor(ThemeColors.getColor("sidemenu-bgcolor"))));
	}
	
	/**
	 * Buttons whose id matches an item are reused and removed from the map, so leftovers are
	 * dropped when the map is cleared. A null item adds a null entry to the list. An empty list
	 * leaves the container unchanged.
	 */
	public final void updateItems(ArrayList items) {
		// Reset so the first group of the new list always gets a label.
		this.lastGroupLabel = null;
		ArrayList views = new ArrayList(items.size());
		int index = 0;
		while(index < items.size()) {
			MenuItemData current = (MenuItemData)items.get(index);
			MenuItemView oldView = this.findExistingButtonById(current), newView = null;
			if(oldView != null) {
				newView = this.updateOldView(oldView, current);
				// Removes by the view's getId(), which must match the data id used for lookup or
				// the stale entry stays until the clear below.
				this.removeButton(newView);
			}
			else if(current != null) {
				newView = this.initNewView(current);
			}
			else {
				GalveraLog.error("Current item is NULL");
			}
			views.add(index, newView);
			index = index + 1;
		}
		// The map is emptied here and refilled by rebuildItems, so it only ever holds buttons
		// currently shown.
		if(this.buttonsById != null) {
			this.buttonsById.clear();
		}
		if(views.size() > 0) {
			this.rebuildItems(views);
		}
	}

	/**
	 * Returns null when there is no map yet, the data is null, or the id is unknown.
	 */
	private MenuItemView findExistingButtonById(MenuItemData forData) {
		if(this.buttonsById != null && forData != null && this.buttonsById.containsKey(forData.id)) {
			return (MenuItemView)this.buttonsById.get(forData.id);
		}
		else {
			return null;
		}
	}

	private void removeButton(MenuItemView view) {
		if(this.buttonsById != null && view != null) {
			this.buttonsById.remove(view.getId());
		}
	}

	/**
	 * With null data the old view is returned unchanged.
	 */
	private MenuItemView updateOldView(MenuItemView oldView, MenuItemData withData) {
		if(withData != null && oldView != null) {
			oldView.setData(withData);
			return oldView;
		}
		else {
			if(oldView != null) {
				GalveraLog.info(new StringBuilder("Item was NULL while updating existing button with id: ").append(oldView.getId()).toString());
			}
			return oldView;
		}
	}
	
	private MenuItemView initNewView(MenuItemData withData) {
		MenuItemView newView;
		if(withData != null) {
			newView = new MenuItemView(this.context);
			newView.setData(withData);
			newView.setItemIdListener(this);
			return newView;
		}
		else {
			return null;
		}
	}

	/**
	 * Adds a group label only when the group name differs from the previous item's, so items of
	 * one group must be adjacent to share a label.
	 */
	private void rebuildItems(ArrayList items) {
		this.itemsContainer.removeAllViews();
		int index = 0;
		while(index < items.size()) {
			// A null entry from updateItems would throw here.
			MenuItemView current = (MenuItemView)items.get(index);
			if(current.getGroupName() != null && !current.getGroupName().equals(this.lastGroupLabel)) {
				View groupLabel = this.createGroupLabel(current.getGroupName());
				this.lastGroupLabel = current.getGroupName();
				this.itemsContainer.addView(groupLabel);
			}
			this.itemsContainer.addView(current.rootView, current.rootView.getLayoutParams());
			if(this.buttonsById == null) {
				this.buttonsById = new HashMap();
			}
			if(this.buttonsById != null && current != null) {
				this.buttonsById.put(current.getId(), current);
			}
			index = index + 1;
		}
		// The developer reset button is built fresh on every rebuild and never entered in the map,
		// so it is never reused.
		if(DeveloperSettings.isEnabled()) {
			MenuItemData resetTrackingId = new MenuItemData((JSONObject)null);
			resetTrackingId.id = "reset_identifier";
			resetTrackingId.title = "Reset identifier";
			resetTrackingId.groupName = "DEVELOPER";
			MenuItemView resetButton = new MenuItemView(this.context);
			resetButton.setData(resetTrackingId);
			resetButton.setItemIdListener(this);
			// Always gets its own label, even if the last item was already in the same group.
			View groupLabel = this.createGroupLabel(resetTrackingId.groupName);
			this.itemsContainer.addView(groupLabel);
			this.itemsContainer.addView(resetButton.rootView, resetButton.rootView.getLayoutParams());
		}
		return;
	}
	
	private View createGroupLabel(String label) {
		View view = this.inflate(R.layout.galvera_sidemenu_grouplabel);
		TextView labelView = (TextView)view.findViewById(R.id.galveraGroupLabelText);
		labelView.setText(label);
		ViewUtils.setBackground(view, new ColorDrawable(Color.parseColor(ThemeColors.getColor("sidemenu-section-bgcolor"))));
		labelView.setTextColor(Color.parseColor(ThemeColors.getColor("sidemenu-section-color")));
		return view;
	}
	
	/**
	 * The reserved id resets the identifier and is never passed to the data listener.
	 */
	public final void onItemSelected(String value) {
		if(value != null) {
			if(value.equals("reset_identifier")) {
				IdentifierManager.reset();
				return;
			}
			else {
				// The listener receives an object holding only the id, e.g. {"id":"x"}.
				JSONObject json = new JSONObject();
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
