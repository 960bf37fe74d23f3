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
	public final void onPageFinished(WebView webView, String s) {
		// Only on API 18 and lower, where the date-picker helper script is injected.
		if (Build.VERSION.SDK_INT <= 18) {
			this.activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
		}
		if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")) {
			this.activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
		}
		// Progress stays up once a code exchange has begun.
		if (!this.activity.loaded) {
			this.activity.webPage.hideProgress();
		}
		super.onPageFinished(webView, s);
	}

	@Override
	public final void onPageStarted(WebView webView, String s, Bitmap bitmap) {
		this.activity.webPage.showProgress();
		super.onPageStarted(webView, s, bitmap);
	}

	public final WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
		return PrefetchManager.getResponse(s);
	}

	public final boolean shouldOverrideUrlLoading(WebView webView, String s) {
		boolean b = false;
		Uri parse;
		// getScheme is null for relative URLs, which would throw here.
		if ((parse = Uri.parse(s)).getScheme().equalsIgnoreCase("x-galvera")) {
			final Bundle bundle = new Bundle();
			final String queryParameter;
			// Only success=1 gives result 2; a missing or other value gives 1.
			if ((queryParameter = parse.getQueryParameter("success")) != null && queryParameter.equalsIgnoreCase("1")) {
				this.activity.finishWithResult(2, bundle);
			} else {
				bundle.putString("error", "success != 0");
				this.activity.finishWithResult(1, bundle);
			}
			b = true;
		} else if (s.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || s.indexOf(Config.getConfigValue("kGalveraTosURLKey")) == 0) {
			ViewLauncher.openUrl(s, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));

			return true;
		}
		return b;
	}
}
