/*
 * Shows a clickable image button whose pressed, normal and background images are fetched by URL
 * through ImageLoader, with this view as the callback. Each load step records its URL in a field
 * and starts a download. onBitmapLoaded later matches the returned URL against those fields to
 * decide which bitmap arrived. The pressed and normal bitmaps are combined into a fresh
 * StateListDrawable on every callback, while the background bitmap is applied separately. initView
 * resets padding, background and layout params, and it must run after scaleType is settled because
 * it applies that field.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galvera.Galvera.files.ImageCallback;
import com.galvera.Galvera.files.ImageLoader;

public class GalveraImageButton extends ImageButton implements ImageCallback {
	
	/**
	 * Defaults to FIT_XY. Only the URL constructor chain can replace it, and only with a non-null
	 * value, so the XML constructors always use FIT_XY.
	 */
	private ScaleType	scaleType		= ScaleType.FIT_XY;
	private String		backgroundUrl	= null;
	private String		normalUrl		= null;
	private String		pressedUrl		= null;
	private StateListDrawable stateDrawable = null;

	private Bitmap		backgroundBitmap = null;
	private Bitmap		normalBitmap	= null;
	private Bitmap		pressedBitmap	= null;
	
	public GalveraImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initView();
	}

	public GalveraImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView();
	}

	public GalveraImageButton(Context context) {
		super(context);
		
        initView();
	}

	public GalveraImageButton(Context context, String normalStateUrl) {
		// The cast picks the ScaleType overload, and a null scale type leaves FIT_XY in place.
		this(context, normalStateUrl, (ScaleType)null);
	}
	
	public GalveraImageButton(Context context, String normalStateUrl, String backgroundUrl) {
		this(context, normalStateUrl, null, null, backgroundUrl);
	}
	
	public GalveraImageButton(Context context, String normalStateUrl, ScaleType scaleType) {
		this(context, normalStateUrl, null, scaleType, null);
	}

	public GalveraImageButton(Context context, String normalStateUrl, String cacheKey, ScaleType scaleType, String backgroundUrl) {
		this(context, normalStateUrl, null, cacheKey, scaleType, backgroundUrl);
	}
	
	public GalveraImageButton(Context context, String normalStateUrl, String pressedStateUrl, String cacheKey, ScaleType scaleType, String backgroundUrl) {
		super(context);

		// Assigned before initView because initView applies this field through setScaleType.
		if (scaleType != null)
			this.scaleType = scaleType;
		
		initView();
		
		// All three downloads share one cacheKey, and each step is skipped when its URL is null.
		loadPressedState(pressedStateUrl, cacheKey);
		loadNormalState(normalStateUrl, cacheKey);
		loadBackgroundState(backgroundUrl, cacheKey);
	}
	
	public void setNormalStateUrl(String normalStateUrl) {
		loadNormalState(normalStateUrl, null);
	}

	private void loadNormalState(String normalStateUrl, String cacheKey) {
		// A null URL is ignored, so the previous URL and bitmap stay in effect.
		if (normalStateUrl != null) {
			normalUrl = normalStateUrl;

			ImageLoader.downloadFile(normalUrl, cacheKey, this);
		}
	}

	public void setPressedStateUrl(String pressedStateUrl) {
		loadPressedState(pressedStateUrl, null);
	}
	
	private void loadPressedState(String pressedStateUrl, String cacheKey) {
		if (pressedStateUrl != null) {
			pressedUrl = pressedStateUrl;

			ImageLoader.downloadFile(pressedUrl, cacheKey, this);
		}
	}
	
	public void setBackgroundUrl(String backgroundUrl) {
		loadBackgroundState(backgroundUrl, null);
	}

	private void loadBackgroundState(String bgUrl, String cacheKey) {
		if (bgUrl != null) {
			backgroundUrl = bgUrl;
			
			ImageLoader.downloadFile(backgroundUrl, cacheKey, this);
		}
	}

	private void initView() {
		this.setClickable(true);

		// Zero out view specific parameters.
		this.setPadding(0, 0, 0, 0);
		// Replaces any layout params set earlier with FILL_PARENT in both directions, so the
		// button fills its LinearLayout parent unless the caller sets params afterwards.
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setBackgroundColor(0);
		this.setBackgroundResource(0);
		IdGenerator.setBackground(this, null);
		this.setScaleType(scaleType);
	}
	
	@Override
	public final void onBitmapLoaded(String url, Bitmap bitmap) {
		// URLs are checked in the order background, normal, pressed, so a URL used for two roles
		// fills only the first match. For example, if normal and pressed share one URL,
		// normalBitmap is set and pressedBitmap stays null.
		if (backgroundUrl != null && backgroundUrl.equals(url)) {
			backgroundBitmap = bitmap;
			
			IdGenerator.setBackgroundBitmap(this, backgroundBitmap);
		} else if (normalUrl != null && normalUrl.equals(url)) {
			normalBitmap = bitmap;
		} else if (pressedUrl != null && pressedUrl.equals(url)) {
			pressedBitmap = bitmap;
		}
		
		// Rebuilt from scratch on each callback so that a state already loaded is kept when
		// another arrives. With only the normal bitmap loaded, the drawable holds just the
		// wildcard entry.
		stateDrawable = new StateListDrawable();
		
		// The pressed entry goes in before the wildcard because a StateListDrawable uses the first
		// state set that matches, and the wildcard matches every state.
		if (pressedBitmap != null)
			stateDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(this.getResources(), pressedBitmap));
		
		if (normalBitmap != null)
			stateDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(this.getResources(), normalBitmap));
		
		this.setImageDrawable(stateDrawable);
	}
}
