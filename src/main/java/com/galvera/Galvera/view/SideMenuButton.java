/*
 * Builds one themed row of the side menu. The constructor inflates the row layout, looks up its
 * text, icon and badge views, colors them from Theme keys and gives the row a pressed-state
 * background. setItem applies a menu item over the current contents and switches between a compact
 * state, with the description hidden and a smaller icon, and an expanded one. The icon is
 * requested from ImageLoader with this row as callback, and onImageLoaded applies it tinted, but
 * only if its URL is still the current one. A tap on the row reports the item id to the listener.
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
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.imageloader.ImageLoader;

public final class SideMenuButton extends ViewOverlayPanel implements View.OnClickListener, ImageCallback {
	protected TextView headerText = null;
	protected TextView descriptionText = null;
	protected GalveraImageView icon = null;
	protected TextView primaryBadge = null;
	protected TextView secondaryBadge = null;
	protected LinearLayout textContainer = null;
	/**
	 * URL of the last requested icon; it prevents reloading the same image and lets stale load
	 * results be ignored.
	 */
	protected String iconUrl = null;
	protected String groupLabel = null;
	private SideMenuState state = SideMenuState.NORMAL;
	/**
	 * Id sent to the listener on a tap; it stays null until an item with an id is set.
	 */
	private String itemId = null;
	private ItemIdListener listener = null;

	public SideMenuButton(Context context) {
		super(context);
		this.setView(this.inflate(R.layout.galvera_sidemenu_button));
		this.textContainer = (LinearLayout)this.view.findViewById(R.id.sideMenuButtonTextContainer);
		this.headerText = (TextView)this.view.findViewById(R.id.sideMenuButtonHeader);
		this.descriptionText = (TextView)this.view.findViewById(R.id.sideMenuButtonDescription);
		this.icon = (GalveraImageView)this.view.findViewById(R.id.sideMenuButtonIcon);
		this.primaryBadge = (TextView)this.view.findViewById(R.id.sideMenuButtonBadge);
		this.secondaryBadge = (TextView)this.view.findViewById(R.id.sideMenuButtonSecondaryBadge);
		this.view.setOnClickListener(this);
		// Color.parseColor throws IllegalArgumentException if a theme value is not a parsable
		// color string, so every key used here must hold one.
		this.headerText.setTextColor(Color.parseColor(Theme.getColor("sidemenu-item-color")));
		this.descriptionText.setTextColor(Color.parseColor(Theme.getColor("sidemenu-item-description-color")));
		final StateListDrawable background;
		(background = new StateListDrawable()).addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-item-bgcolor-highlighted"))));
		background.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-item-bgcolor"))));
		ViewUtils.setBackgroundCompat(this.view, background);
		ViewUtils.setBackgroundCompat(this.primaryBadge, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-primary-badge-bgcolor"))));
		this.primaryBadge.setTextColor(Color.parseColor(Theme.getColor("sidemenu-primary-badge-color")));
		ViewUtils.setBackgroundCompat(this.secondaryBadge, new ColorDrawable(Color.parseColor(Theme.getColor("sidemenu-secondary-badge-bgcolor"))));
		this.secondaryBadge.setTextColor(Color.parseColor(Theme.getColor("sidemenu-secondary-badge-color")));
	}
	
	public final void setSideMenuListener(ItemIdListener listener) {
		this.listener = listener;
	}

	public final String getItemId() {
		return this.itemId;
	}

	public final String getGroupLabel() {
		return this.groupLabel;
	}

	private void setState(SideMenuState state) {
		this.state = state;
		ViewGroup.LayoutParams layoutParams;
		// When the row has no params yet, a full-width, wrap-content set is made; its height is
		// overwritten below in either state.
		if ((layoutParams = this.view.getLayoutParams()) == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		switch (this.state) {
		case NORMAL:
			this.descriptionText.setVisibility(View.GONE);
			final ViewGroup.LayoutParams normalIconParams;
			(normalIconParams = this.icon.getLayoutParams()).width = Config.toScaledPixels(2001);
			normalIconParams.height = Config.toScaledPixels(2001);
			this.icon.setLayoutParams(normalIconParams);
			// Row height is toPixels of 18 plus the versioned size of the same value that sizes
			// the icon, so row and icon change together.
			layoutParams.height = Config.toPixels(18 + Config.getVersionedSize(2001));
			break;
		case EXPANDED:
			this.descriptionText.setVisibility(View.VISIBLE);
			final ViewGroup.LayoutParams expandedIconParams;
			(expandedIconParams = this.icon.getLayoutParams()).width = Config.toScaledPixels(2002);
			expandedIconParams.height = Config.toScaledPixels(2002);
			this.icon.setLayoutParams(expandedIconParams);
			layoutParams.height = Config.toPixels(18 + Config.getVersionedSize(2002));
			break;
		}
		this.view.setLayoutParams(layoutParams);
	}

	/**
	 * Update is partial: a null or empty id, group label or icon keeps the earlier value. headerText is
	 * compared without a null check, so the item must carry one.
	 */
	public final void setItem(SideMenuItem item) {
		if (item != null) {
			if (item.id != null) {
				this.itemId = item.id;
			}
			if (item.groupLabel != null && item.groupLabel.length() > 0) {
				this.groupLabel = item.groupLabel;
			}
			// The text is set only when it differs, which skips a redundant update when the same
			// item is applied again.
			if (!item.text.equals(this.headerText.getText())) {
				this.headerText.setText(item.text);
			}
			if (item.image != null && !item.image.equals(this.iconUrl)) {
				// iconUrl is updated before the load starts, so a callback that arrives right away
				// already matches it in onImageLoaded.
				ImageLoader.loadImage(this.iconUrl = item.image, this);
			}
			// A description selects the expanded state. Without one the row goes compact, and the
			// old description text is kept but hidden.
			if (item.description != null) {
				this.setState(SideMenuState.EXPANDED);
				this.descriptionText.setText(item.description);				
			} else {
				this.setState(SideMenuState.NORMAL);
			}
			if (item.badge != null && item.badge.length() > 0) {
				if (this.primaryBadge != null) {
					this.primaryBadge.setVisibility(View.VISIBLE);
				}
				this.primaryBadge.setText(item.badge);
			} else if (this.primaryBadge != null) {
				this.primaryBadge.setVisibility(View.GONE);
			}
			if (item.secondaryBadge != null && item.secondaryBadge.length() > 0) {
				if (this.secondaryBadge != null) {
					this.secondaryBadge.setVisibility(View.VISIBLE);
				}
				this.secondaryBadge.setText(item.secondaryBadge);
			} else if (this.secondaryBadge != null) {
				this.secondaryBadge.setVisibility(View.GONE);
			}
			if (item.roundCorners) {
				this.icon.setBorderRadius(Config.toPixels(8));
			}
			if (item.circleClipping) {
				// This is applied after roundCorners, so it wins when both are set; before the
				// view is laid out, getWidth() returns 0 and the radius is 0.
				this.icon.setBorderRadius(this.icon.getWidth() / 2);
			}
		}
	}

	public final void onImageLoaded(String imageUrl, Bitmap bitmap) {
		// A result for any URL other than the latest iconUrl is dropped, so a slow earlier load
		// cannot replace a newer icon.
		if (imageUrl != null && imageUrl.equals(this.iconUrl)) {
			if (imageUrl != null && imageUrl.equals(this.iconUrl) && this.icon != null && bitmap != null) {
				this.icon.setImageBitmap(ViewUtils.tintBitmap(bitmap, Color.parseColor(Theme.getColor("sidemenu-icon-tint-color"))));
			}
		}
	}

	public final void onClick(View view) {
		// Taps are reported only when a listener is set; the id passed may be null.
		if (view == this.view && this.listener != null) {
			this.listener.onItemSelected(this.itemId);
		}
	}
}
