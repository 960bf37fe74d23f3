/*
 * Starts linking an external service in a web view. onCreate builds a transparent full-screen root
 * holding the auth view, shows progress and POSTs the intent's service and redirect_uri to
 * /me/connections. ConnectionCallback then opens the returned authorize_url, and AuthWebViewClient
 * finishes the activity when the page redirects to x-galvera. The back key is first offered to the
 * page's goBack script.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GalveraAddConnectionActivity extends GalveraBaseActivity {
	private RelativeLayout rootLayout = null;
	GalveraAuthView webPage = null;
	/**
	 * Read by AuthWebViewClient: while true, a finished page load leaves the progress indicator
	 * showing.
	 */
	boolean loaded = false;

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On small screens the no-title theme is applied; elsewhere the no-title feature is
		// requested. Both come after super.onCreate but before content is added.
		if (DeviceUtils.isSmallScreen()) {
			super.setTheme(android.R.style.Theme_NoTitleBar);
		} else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		this.rootLayout = new RelativeLayout(this);
		ViewUtils.setBackgroundCompat(this.rootLayout, new ColorDrawable(Color.TRANSPARENT));
		this.rootLayout.setOnClickListener(new ConnectionClickListener(this));
		super.addContentView(this.rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (this.webPage == null) {
			this.webPage = new GalveraAuthView(this);
			this.webPage.topBar.setListener(new AuthTopBarListener(this));
			this.webPage.view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			this.rootLayout.addView(this.webPage.view);
			this.webPage.view.bringToFront();
		}
		// A JSONException is only printed; the request is still sent with whatever keys were
		// added.
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("service", this.getIntent().getStringExtra("service"));
			jsonObject.put("redirect_uri", this.getIntent().getStringExtra("redirect_uri"));
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		// Progress is shown before the request, so the view stays busy until a page load finishes
		// or the activity ends.
		this.webPage.showProgress();
		HttpHelper.executeJson(HttpMethod.POST, "/me/connections", jsonObject, new ConnectionCallback(this));

	}

	@Override
	public void onDestroy() {


		// Views are detached before the web view is destroyed, and webPage is cleared so that a
		// late ConnectionCallback response is ignored.
		ViewUtils.removeViewSafely(this.webPage.view);
		ViewUtils.removeViewSafely(this.rootLayout);
		if (this.webPage != null && this.webPage.webView != null) {
			this.webPage.webView.destroy();
		}
		this.webPage = null;
		this.rootLayout.setOnClickListener(null);
		this.rootLayout = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// handled starts true, so the back key is consumed even when there is no web view to ask;
		// other keys return false.
		switch (keyCode) {
		default: {
			handled = false;
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			if (this.webPage != null && this.webPage.webView != null) {
				this.webPage.webView.runWithCallback("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new AuthSessionListener(this, this.webPage));
			}
			break;
		}
		}
		return handled;
	}
}
