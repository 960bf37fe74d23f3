/*
 * Drives the sign-in web view. It shows the progress bar when a page starts loading and hides it
 * when loading ends, unless an authorization is in progress. After each load it injects
 * input-helper scripts, it serves requests from a resource cache, and it intercepts some
 * navigation. A URL that starts with the intent's redirect URI hands its code query parameter to
 * the activity's authorization handler instead of loading. Privacy-policy and terms URLs open in a
 * separate activity.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.ListenerViewClient;
import com.galvera.Galvera.communication.cache.ResourceCache;
import com.galvera.Galvera.communication.remote.RemoteConfig;
import com.galvera.Galvera.config.GalveraConfig;
import com.galvera.Galvera.settings.GalveraSettings;
import com.galvera.Galvera.view.OpenMode;
import com.galvera.Galvera.view.UrlOpener;

final class AuthWebViewClient extends ListenerViewClient {
	AuthWebViewClient(GalveraAuthActivity authActivity){
		this.activity = authActivity;
	}

    @Override
    public void onPageFinished(WebView view, String url) {
        // On API 18 and below, the date-picker script is injected after every page load.
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            activity.authLayout.webView.runJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        }

        // The text-input script runs only when settings report ready and the remote flag reads
        // "on", ignoring case. Its button label comes from a string resource.
        if (GalveraSettings.isGalveraReady() && RemoteConfig.get("native_inputs").equalsIgnoreCase("on")) {
            activity.authLayout.webView.runJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        }

        // While authorizing is set, the spinner stays up, so the code exchange keeps showing
        // progress after the page finishes.
        if (!activity.authorizing && activity.authLayout != null) {
            activity.authLayout.hideProgress();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (activity.authLayout != null) {
            activity.authLayout.showProgress();
        }

        super.onPageStarted(view, url, favicon);
    }

    public WebResourceResponse shouldInterceptRequest(WebView view,
            String url) {
        // The cache's response goes straight to the web view; per WebViewClient, a null response
        // lets the web view fetch the URL itself.
        return ResourceCache.getResponse(url);
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.indexOf(activity.getIntent().getStringExtra("redirect_uri")) == 0) {
            Uri redirectURI = Uri.parse(url);

            GalveraAuthActivity.handleAuthorizationCode(activity, redirectURI.getQueryParameter("code"));

            return true;
        }

        if (url.indexOf(GalveraConfig.get("kGalveraPrivacyPolicyURLKey")) == 0
                || url.indexOf(GalveraConfig.get("kGalveraTosURLKey")) == 0) {
            
            UrlOpener.open(url, OpenMode.NEW_ACTIVITY, new AuthActivityResultListener(this));
            return true;
        }

        // Any other URL loads in place inside the sign-in web view.
        return false;
    }
    
    final GalveraAuthActivity activity;
}
