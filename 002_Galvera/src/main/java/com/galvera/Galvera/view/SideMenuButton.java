/*
 * Builds one themed side menu row with a header, an optional description, an icon and two badges,
 * all coloured from Theme in the constructor. setData copies an item into the row and picks a
 * header-only or with-description layout that sets the icon size and row height. It starts loading
 * the icon only when the URL changes. The loaded bitmap comes back through onBitmapLoaded and is
 * tinted before display, and a tap on the row passes the stored playId to the ItemListener.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.image.ImageCallback;
import com.galvera.Galvera.image.ImageLoader;
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.util.ApiConfig;

public final class SideMenuButton extends BaseView implements View.OnClickListener, ImageCallback {

	protected TextView headerText = null;
	protected TextView descriptionText = null;
	protected GalveraImageView iconView = null;
	protected TextView primaryBadge = null;
	protected TextView secondaryBadge = null;
	protected LinearLayout textContainer = null;
	protected String iconUrl = null;
	protected String externalUrl = null;
	private int state = ButtonStyle.HEADER_ONLY;
	String playId = null;
	ItemListener listener = null;

	
	public interface ItemListener {
		public void onItemSelected(String data);
	}
	/**
	 * Plain int constants serve as the layout state. values() returns a clone so callers cannot
	 * change the shared array.
	 */
	public final static class ButtonStyle {
		public final static int
			HEADER_ONLY = 1,
			WITH_DESCRIPTION = 2;

		private final static int[] VALUES = {
			HEADER_ONLY,
			WITH_DESCRIPTION
		};
		private ButtonStyle() {}
		public static int[] values() { return (int[])VALUES.clone(); }
	}
	public SideMenuButton(Context context) {
		super(context);
		
		// The layout is inflated and attached first, because every findViewById below reads from
		// the rootView set here.
		onViewCreated(inflate(R.layout.galvera_sidemenu_button));
		
		textContainer = (LinearLayout)rootView.findViewById(R.id.sideMenuButtonTextContainer);
		headerText = (TextView)rootView.findViewById(R.id.sideMenuButtonHeader);
		descriptionText = (TextView)rootView.findViewById(R.id.sideMenuButtonDescription);
		iconView = (GalveraImageView)rootView.findViewById(R.id.sideMenuButtonIcon);
		primaryBadge = (TextView)rootView.findViewById(R.id.sideMenuButtonBadge);
		secondaryBadge = (TextView)rootView.findViewById(R.id.sideMenuButtonSecondaryBadge);
		rootView.setOnClickListener(this);
		
		headerText.setTextColor(Color.parseColor(Theme.getColor("sidemenu-item-color")));
		descriptionText.setTextColor(Color.parseColor(Theme.getColor("sidemenu-item-description-color")));

		// The pressed state is added before the wildcard because a StateListDrawable uses the
		// first matching entry. In the reverse order the wildcard would match every state and the
		// highlight would not show.
		StateListDrawable d = new StateListDrawable();
		d.addState(
				new int[] { android.R.attr.state_pressed }, 
				new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-item-bgcolor-highlighted"))));
		d.addState(StateSet.WILD_CARD, 
				new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-item-bgcolor"))));
		
		IdGenerator.setBackground(rootView, d);
		
		IdGenerator.setBackground(primaryBadge, 
				new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-primary-badge-bgcolor"))));
		
		primaryBadge.setTextColor(Color.parseColor(Theme.getColor("sidemenu-primary-badge-color")));
		IdGenerator.setBackground(secondaryBadge, 
				new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-secondary-badge-bgcolor"))));
		
		secondaryBadge.setTextColor(Color.parseColor(Theme.getColor("sidemenu-secondary-badge-color")));
		
	}

	public final String getExternalUrl() {
		return externalUrl;
	}
	
	/**
	 * Sets description visibility, icon size and row height together for one style. The row height
	 * is the style's dp size plus 18 dp, converted to pixels, so a dp size of 40 gives
	 * toPixels(58). When the row has no params yet, new MATCH_PARENT by WRAP_CONTENT params are
	 * made, and the height set here replaces the wrap. A value that is neither constant skips the
	 * switch.
	 */
	private void updateState(int s) {
		state = s;
		
		ViewGroup.LayoutParams lp = rootView.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		switch(state) {
			case ButtonStyle.HEADER_ONLY:
				descriptionText.setVisibility(View.GONE);
				
				ViewGroup.LayoutParams iPrms = iconView.getLayoutParams();
				iPrms.width = ApiConfig.getSize(2001);
				iPrms.height = ApiConfig.getSize(2001);
				iconView.setLayoutParams(iPrms);
				
				lp.height = ApiConfig.toPixels(
						ApiConfig.getDp(2001) + 18);
				break;
				
			case ButtonStyle.WITH_DESCRIPTION:
				descriptionText.setVisibility(View.VISIBLE);
				
				ViewGroup.LayoutParams iPrms2 = iconView.getLayoutParams();
				iPrms2.width = ApiConfig.getSize(2002);
				iPrms2.height = ApiConfig.getSize(2002);
				iconView.setLayoutParams(iPrms2);
				
				lp.height = ApiConfig.toPixels(
						ApiConfig.getDp(2002) + 18);
				break;
		}
		
		rootView.setLayoutParams(lp);
	}
	

	
	public final void setData(SideMenuItem data) {
		
		if (data == null) return;
		
		// Null or empty fields keep the previous id and externalUrl, so reusing a button for an
		// item that lacks them keeps the old values. externalUrl is the value SideMenu groups its
		// labels by.
		if (data.id != null) playId = data.id;
		if (data.externalUrl != null && data.externalUrl.length() > 0) 
			externalUrl = data.externalUrl;
		
		if(!data.header.equals(headerText.getText()))
			headerText.setText(data.header);
		
		// The icon reloads only when the URL changes, so repeated setData calls with the same item
		// start no new load. A null iconUrl keeps the current icon.
		if (data.iconUrl != null && !data.iconUrl.equals(iconUrl)) {
			iconUrl = data.iconUrl;
			ImageLoader.load(iconUrl, this);
		
		}
		// Any non-null description, even an empty one, selects the taller WITH_DESCRIPTION layout.
		if (data.description != null) {
			updateState(ButtonStyle.WITH_DESCRIPTION);
			descriptionText.setText(data.description);
		} else {
			updateState(ButtonStyle.HEADER_ONLY);
		}
		
		// Null and empty badge text both hide the badge with GONE, so it takes up no space in the
		// row.
		if (data.primaryBadge != null && data.primaryBadge.length() > 0) {
			if (primaryBadge != null) primaryBadge.setVisibility(View.VISIBLE);
			primaryBadge.setText(data.primaryBadge);
		} else {
			if (primaryBadge != null) primaryBadge.setVisibility(View.GONE);
		}
		
		if (data.secondaryBadge != null && data.secondaryBadge.length() > 0) {
			if (secondaryBadge != null) secondaryBadge.setVisibility(View.VISIBLE);
			secondaryBadge.setText(data.secondaryBadge);
		} else {
			if (secondaryBadge != null) secondaryBadge.setVisibility(View.GONE);
		}
		
		
		// Both flags can be set at once. circular runs second, so its radius of half the icon's
		// current width is the one that stays.
		if (data.roundedCorners)
			iconView.setBorderRadius(ApiConfig.toPixels(8));
		if (data.circular)
			iconView.setBorderRadius(iconView.getWidth() / 2);
	
	}

	@Override
	public void onBitmapLoaded(String url, Bitmap b) {
		// A result for any URL other than the current iconUrl is dropped, so a slow load of an
		// earlier icon cannot replace a newer one.
		if (url == null || !url.equals(iconUrl)) return;
		
		// Tint the loaded icon before showing it
		if (iconView != null && b != null) {
			iconView.setImageBitmap(IdGenerator.tintBitmap(b,
					Color.parseColor(Theme.getColor("sidemenu-icon-tint-color"))));
		}
	}

	@Override
	public void onClick(View v) {
		// Only taps on the row's root view count. The listener receives playId, which stays null
		// if no item with an id was ever set.
		if (v == rootView && listener != null) {
			listener.onItemSelected(playId);
		}
	}
}
