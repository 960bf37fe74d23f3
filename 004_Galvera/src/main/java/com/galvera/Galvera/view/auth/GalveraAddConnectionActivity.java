package com.galvera.Galvera.view.auth;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ViewOverlayPanel;
import com.galvera.Galvera.view.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the API for an authorize URL for the service in the intent, then shows that page in an auth
 * web view.
 */
public class GalveraAddConnectionActivity extends GalveraBaseActivity {
	private RelativeLayout rootLayout = null;
	GalveraAuthView webPage = null;
	boolean loaded = false;

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On small screens a platform theme id is applied; elsewhere feature 1 (no title) is
		// requested. Both come after super.onCreate but before content is added.
		if (DeviceUtils.isSmallScreen()) {
			super.setTheme(16973830);
		} else {
			this.requestWindowFeature(1);
		}
		
		this.rootLayout = new RelativeLayout(this);
		ViewUtils.setBackgroundCompat(this.rootLayout, new ColorDrawable(0));
		this.rootLayout.setOnClickListener(new ConnectionClickListener(this));
		super.addContentView(this.rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (this.webPage == null) {
			this.webPage = new GalveraAuthView(this);
			this.webPage.topBar.setListener(new AuthTopBarListener(this));
			final ViewOverlayPanel webPage = this.webPage;
			webPage.view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			this.rootLayout.addView(this.webPage.view);
			this.webPage.view.bringToFront();
		}
		final GalveraAddConnectionActivity addConnectionActivity = this;
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("service", addConnectionActivity.getIntent().getStringExtra("service"));
			jsonObject.put("redirect_uri", addConnectionActivity.getIntent().getStringExtra("redirect_uri"));
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		addConnectionActivity.webPage.showProgress();
		// The POST goes out on every onCreate, so a recreated activity starts a new connection
		// request.
		HttpHelper.executeJson(HttpMethod.POST, "/me/connections", jsonObject, new ConnectionCallback(addConnectionActivity));

	}

	@Override
	public void onDestroy() {


		// webPage.view is read before the null check, so onDestroy assumes onCreate built the
		// page.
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
		boolean b = true;
		switch (keyCode) {
		default: {
			b = false;
			break;
		}
		// Back is always consumed; the page's goBack() decides. A thrown script error returns
		// true, and the callback gets 'true' or 'false'.
		case KeyEvent.KEYCODE_BACK: {
			if (this.webPage != null && this.webPage.webView != null) {
				this.webPage.webView.runWithCallback("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new AuthSessionListener(this, this.webPage));
			}
			break;
		}
		}
		return b;
	}
}
