/*
 * Every callback works through GalveraAddConnectionActivity's webPage. Page start restores the
 * JavaScript interfaces and shows progress. Page finish restores them again, adds input scripts
 * that depend on the Android version and an A/B variant, and hides progress unless the activity is
 * already loaded. Requests are answered from PrefetchManager, and navigation is split three ways:
 * ordinary pages stay in the web view, privacy-policy and terms links open a new activity, and
 * x-galvera URLs end the activity with a result.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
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
import com.galvera.Galvera.view.JavascriptInterfaceRegistry;

/**
 * Client for the add-connection page. It injects input helpers, drives the progress indicator and
 * turns x-galvera redirects into an activity result.
 */
final class AddConnectionWebClient extends WebViewClient {
    /**
     * The owning activity, whose webPage, loaded flag and finishWithResult are used by the page
     * and navigation callbacks.
     */
    final GalveraAddConnectionActivity connectionActivity;

    AddConnectionWebClient(GalveraAddConnectionActivity connectionActivity) {
        this.connectionActivity = connectionActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        JavascriptInterfaceRegistry.restoreInterfaces(webView);
        // On API 18 and lower, the date-picker snippet is injected again after every finished
        // page.
        if (VERSION.SDK_INT <= VERSION_CODES.JELLY_BEAN_MR2) {
            this.connectionActivity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        }
        // The variant comparison ignores case, so "ON" also enables the text-input snippet. A
        // small screen is required as well.
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")) {
            this.connectionActivity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(this.connectionActivity.getResources().getString(R.string.galvera_done_text)));
        }
        // Progress is hidden only while loaded is false. Once the activity sets loaded, finished
        // pages leave the indicator as it is.
        if (!this.connectionActivity.loaded) {
            this.connectionActivity.webPage.hideProgress();
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        JavascriptInterfaceRegistry.restoreInterfaces(view);
        this.connectionActivity.webPage.showProgress();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * When PrefetchManager returns null, WebView fetches the URL from the network as usual.
     */
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return PrefetchManager.getResponse(url);
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the URL itself, while true means this client
        // handled it.
        if (url == null) {
            return false;
        }
        Uri uri = null;
        // If parsing fails, uri stays null and the URL is treated as an ordinary page.
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            new StringBuilder("NPE uri parsing: ").append(url).toString();
        }
        // Non-x-galvera URLs load in place. The exception is URLs that start with the
        // privacy-policy or terms URL: these open in a new activity.
        if (uri == null || uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("x-galvera")) {
            // indexOf(...) == 0 is a prefix test. For example, the configured terms URL followed
            // by "#section" opens in a new activity.
            if (url.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(Config.getConfigValue("kGalveraTosURLKey")) == 0) {
                ViewLauncher.openUrl(url, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));
                return true;
            }
            return false;
        }
        Bundle resultBundle = new Bundle();
        String success = uri.getQueryParameter("success");
        if (success == null || !success.equalsIgnoreCase("1")) {
            resultBundle.putString("error", "success != 0");
            this.connectionActivity.finishWithResult(1, resultBundle);
        } else {
            this.connectionActivity.finishWithResult(2, resultBundle);
        }
        return true;
    }
}
