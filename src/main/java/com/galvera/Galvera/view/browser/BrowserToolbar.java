/*
 * Wraps the browser's bottom bar view. setView finds the four buttons and makes this object their
 * click handler, and onClick turns each click into a ToolbarAction for the listener given by
 * setListener. setView must run before setBackAlpha or setForwardAlpha, because those post to the
 * root view and use the buttons it assigns.
 */
package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;

/**
 * Bottom browser toolbar; each button click becomes a ToolbarAction for the listener.
 */
public final class BrowserToolbar extends BaseView implements View.OnClickListener {
	public BrowserToolbar(Context context) {
		super(context);
	}
	
	public final void setListener(ToolbarActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setView(View layout) {
		super.setView(layout);
		
		// A null layout still reaches the base class but leaves every button null, so no clicked
		// view can match one in onClick.
		if(layout != null) {
			backButton = (ImageButton) layout.findViewById(R.id.galveraBrowserButtonBack);
			forwardButton = (ImageButton) layout.findViewById(R.id.galveraBrowserButtonForward);
			refreshButton = (ImageButton) layout.findViewById(R.id.galveraBrowserButtonRefresh);
			shareButton = (ImageButton) layout.findViewById(R.id.galveraBrowserButtonShare);
			backButton.setOnClickListener(this);
	        forwardButton.setOnClickListener(this);
			
	        refreshButton.setOnClickListener(this);
			
	        shareButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Posted to the root view so page callbacks can call it from any thread.
	 */
	public final void setBackAlpha(final float alpha) {
		super.view.post(new Runnable() {
			public void run() {
				backButton.setAlpha(alpha);
			}
		});
	}
	
	/**
	 * Works like setBackAlpha, posting so it can be called from any thread.
	 */
	public final void setForwardAlpha(final float alpha) {
		super.view.post(new Runnable() {
			public void run() {
				forwardButton.setAlpha(alpha);
			}
		});
	}
	
    protected ImageButton backButton = null;
    protected ImageButton forwardButton = null;
    protected ImageButton refreshButton = null;
    protected ImageButton shareButton = null;
    
	/**
	 * Stays null until setListener is called. onClick reads it on each click, so a listener set
	 * later applies to the next click.
	 */
	private ToolbarActionListener listener = null;

	/**
	 * Clicks without a listener are dropped; buttons are matched by identity.
	 */
	@Override
	public final void onClick(final View v) {
		if(v == backButton) {
			if(listener != null)
				listener.onToolbarAction(ToolbarAction.BACK_BUTTON_PRESSED);
		} else if(v == forwardButton) {
			if(listener != null)
				listener.onToolbarAction(ToolbarAction.FORWARD_BUTTON_PRESSED);
		} else if(v == refreshButton) {
			if(listener != null)
				listener.onToolbarAction(ToolbarAction.REFRESH_BUTTON_PRESSED);
		} else if(v == shareButton) {
			if(listener != null)
				listener.onToolbarAction(ToolbarAction.SHARE_BUTTON_PRESSED);
		}
	}
}
