/*
 * Web view client that ConnectionCallback installs for the page at the returned authorize_url. It
 * shows progress when a page starts and hides it when one finishes, unless the activity's loaded
 * flag is set. It answers requests from PrefetchManager when that has a response.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

/**
 * Web client for the connection page: shows progress, runs input helpers and catches the
 * x-galvera result redirect.
 */
final class AuthWebViewClient extends WebViewClient {
	final GalveraAddConnectionActivity activity;
	
	AuthWebViewClient(GalveraAddConnectionActivity addConnectionActivity) {
		super();
		
		this.activity = addConnectionActivity;
	}

	@Override
	public final void onPageFinished(WebView webView, String url) {
		// The date picker helper script runs only on API level 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
		}
		// The text input helper needs a small screen and the native_inputs test variant equal to
		// on, in any letter case.
		if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")) {
			this.activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
		}
		if (!this.activity.loaded) {
			this.activity.webPage.hideProgress();
		}
		super.onPageFinished(webView, url);
	}

	@Override
	public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
		this.activity.webPage.showProgress();
		super.onPageStarted(webView, url, bitmap);
	}

	public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
		// When PrefetchManager returns null, the web view loads the URL itself.
		return PrefetchManager.getResponse(url);
	}

	public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
		boolean handled = false;
		Uri uri;
		// Any x-galvera URL ends the activity. success=1, in any case, gives result 2 with an
		// empty bundle; success=0 or a missing parameter gives result 1 with an error extra.
		if ((uri = Uri.parse(url)).getScheme().equalsIgnoreCase("x-galvera")) {
			final Bundle bundle = new Bundle();
			final String success;
			if ((success = uri.getQueryParameter("success")) != null && success.equalsIgnoreCase("1")) {
				this.activity.finishWithResult(2, bundle);
			} else {
				bundle.putString("error", "success != 0");
				this.activity.finishWithResult(1, bundle);
			}
			handled = true;
		} else if (url.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(Config.getConfigValue("kGalveraTosURLKey")) == 0) {
			ViewLauncher.openUrl(url, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));

			return true;
		}
		return handled;
	}
}
