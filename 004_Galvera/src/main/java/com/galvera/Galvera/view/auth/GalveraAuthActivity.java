/*
 * Runs an authorization-code login in a web view and exchanges the returned code for an access
 * token. onCreate builds a transparent full-screen root and fills a top bar model with the app
 * name and a close button. It then opens the configured auth URL in a web view whose page reaches
 * this activity through a JavaScript bridge named auth. The page can retitle the top bar, change
 * its back button or close the activity, and the back key is first offered to the page's own
 * script. processCode, static and package-visible, takes the code, shows progress and posts the
 * token request, whose response goes to AccessTokenCallback.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AuthResultListener;
import com.galvera.Galvera.communication.WebAuthBridge;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.CenterType;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ContentType;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GalveraAuthActivity extends GalveraBaseActivity implements AuthResultListener, WebAuthBridge.AuthListener {
	private RelativeLayout rootLayout = null;
	GalveraAuthView webPage = null;
	/**
	 * Set true by processCode once the token request is being sent.
	 */
	boolean loaded = false;
	/**
	 * Top bar model shared with the top bar view; its customBackButtonBehaviour flag decides which
	 * page function the back key calls.
	 */
	private TopBarConfig headerItem = null;
	WebAuthBridge jsInterface = null;

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.isSmallScreen()) {
			super.setTheme(android.R.style.Theme_NoTitleBar);
		} else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		this.rootLayout = new RelativeLayout(this);
		ViewUtils.setBackgroundCompat(this.rootLayout, new ColorDrawable(Color.TRANSPARENT));
		// The listener's onClick is empty; setting it still makes the root layout clickable.
		this.rootLayout.setOnClickListener(new ConnectionClickListener(this));
		super.addContentView(this.rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (this.webPage == null) {
			final HashMap<String, String> params;
			(params = new HashMap<String, String>()).put("response_type", "code");
			params.put("client_id", this.getIntent().getStringExtra("client_id"));
			params.put("redirect_uri", this.getIntent().getStringExtra("redirect_uri"));
			params.put("epkey", "html");
			// The auth URL is the configured base plus response_type=code, the intent's client_id
			// and redirect_uri, and epkey=html.
			final String authUrl = HttpHelper.addParams(Config.getConfigValue("kGalveraAuthURLKey"), params);
			if (this.headerItem == null) {
				this.headerItem = new TopBarConfig(null);
			}
			this.headerItem.centerType = CenterType.LABEL;
			this.headerItem.centerText = this.getResources().getString(R.string.galvera_app_name);
			this.headerItem.actionButtonEnabled = true;
			this.headerItem.showActionButton = true;
			this.headerItem.showBackButton = false;
			this.headerItem.actionButtonId = "close";
			this.headerItem.actionButtonText = this.getResources().getString(R.string.galvera_close);
			this.webPage = new GalveraAuthView(this);
			this.webPage.topBar.setModel(this.headerItem);
			this.webPage.topBar.showControls();
			(this.jsInterface = new WebAuthBridge(this.webPage.webView)).listener = this;
			this.webPage.webView.addJavascriptInterface(this.jsInterface, "auth");
			this.webPage.webView.setWebViewClient(new AuthActivityWebViewClient(this));
			this.webPage.topBar.setListener(new AuthTopBarListener(this));
			this.webPage.webView.setListener(this);
			// The URL is opened only after the client, listeners and bridge are attached, so
			// events from the first load reach them.
			this.webPage.webView.open(authUrl, ContentType.AUTH);
			this.webPage.view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			this.rootLayout.addView(this.webPage.view);
			this.webPage.view.bringToFront();
		}
	}

	@Override
	public void onDestroy() {
		// The top bar is unregistered from UploadManager before the views are removed, and the web
		// view is destroyed only after it is detached from its parent.
		UploadManager.unregister(this.webPage.topBar);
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
		// Keys other than back return false; back always returns true, also when no web view
		// exists to ask.
		switch (keyCode) {
		default: {
			return false;
		}
		case KeyEvent.KEYCODE_BACK: {
			if (this.webPage != null && this.webPage.webView != null) {
				// The script calls customGoBack or goBack. It yields 'true' when that call returns
				// a truthy value or throws, for example when the page defines no such function,
				// and 'false' otherwise; AuthSessionListener receives that string.
				this.webPage.webView.runWithCallback(String.format("(function () { try { return %s() || false; } catch(e) { return true;} })() ? 'true' : 'false'", (this .headerItem != null && this.headerItem.customBackButtonBehaviour) ? "customGoBack" : "goBack"), new AuthSessionListener(this, this.webPage));
			}
			else
				break;
		}
		}
		return true;
	}

	public final void onPageTitleChanged(String title) {
		new StringBuilder("Page title changed: ").append(title).toString();
		// Title changes reach the top bar only while both it and the model exist; setModel runs
		// under the model's lock, as in changeTopBar.
		if (this.webPage.topBar != null && this.headerItem != null) {
			this.headerItem.centerText = title;
			if (this.headerItem != null) {
				synchronized (this.headerItem) {
					this.webPage.topBar.setModel(this.headerItem);
				}
			}
		}
	} 
	
	public final void onPageLoaded(String url) {
	}
	
	public final void onPageStarted(String url) {
	}

	public final void onPageLoadFailed(String url) {
	}

	// The page's window.auth.changeTopBar: title, back button and back behaviour. Keys are read in
	// order, so a missing key stops the reading of later ones; the config is applied either way.
	public final void changeTopBar(JSONObject properties) {
		if (this.webPage.topBar != null && this.headerItem != null) {
			try {
				this.headerItem.centerText = properties.getString("title");
				this.headerItem.showBackButton = properties.getBoolean("show_back_button");
				this.headerItem.customBackButtonBehaviour = properties.getBoolean("custom_back_button_behaviour");
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			synchronized (this.headerItem) {
				this.webPage.topBar.setModel(this.headerItem);
			}
		}
	}

	// The page's window.auth.close: ends the activity without a result.
	public final void close() {
		this.finish();
	}

	// Exchanges the returned authorization code for an access token
	static void processCode(GalveraAuthActivity activity, String code) {
		// A missing code ends the activity at once with result code 1 and an error extra.
		if (code == null) {
			final Bundle bundle;
			(bundle = new Bundle()).putString("error", "no code returned");
			activity.finishWithResult(1, bundle);
			return;
		}
		// loaded is set and progress is shown before the request is sent.
		activity.loaded = true;
		activity.webPage.showProgress();
		new StringBuilder("Process code: ").append(code).toString();
		final List<BasicNameValuePair> formParams;
		(formParams = new ArrayList<BasicNameValuePair>()).add(new BasicNameValuePair("client_id", activity.getIntent().getStringExtra("client_id")));
		// The form carries the intent's client_secret along with client_id and redirect_uri;
		// grant_type is fixed to authorization_code.
		formParams.add(new BasicNameValuePair("client_secret", activity.getIntent().getStringExtra("client_secret")));
		formParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
		formParams.add(new BasicNameValuePair("redirect_uri", activity.getIntent().getStringExtra("redirect_uri")));
		formParams.add(new BasicNameValuePair("code", code));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(formParams);
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		HttpHelper.executeWithEntity(HttpMethod.POST, Config.getConfigValue("kGalveraAccessTokenURLKey"), entity, new AccessTokenCallback(activity));

	}
}
