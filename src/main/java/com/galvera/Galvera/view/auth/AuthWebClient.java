/*
 * Serves as the WebView client for the OAuth page of a GalveraAuthActivity, using that activity's
 * webPage, jsInterface and launching intent. Each page start or finish first restores the
 * JavaScript interfaces, then adjusts progress or injects scripts. A URL load takes one of three
 * paths. A URL that begins with the intent's redirect_uri is kept from the WebView, and either
 * finishes the activity or posts its code to the access-token URL with an AccessTokenCallback. A
 * privacy-policy or terms URL opens in a new activity, and any other URL loads in place.
 */
package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.WebAppViewClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.JavascriptInterfaceRegistry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client for the OAuth page. It injects input scripts, and when the page redirects to redirect_uri
 * it trades the code for a token.
 */
final class AuthWebClient extends WebAppViewClient {
    /**
     * The owning activity. Callbacks read its webPage and jsInterface, and navigation reads its
     * intent extras.
     */
    final GalveraAuthActivity authActivity;

    AuthWebClient(GalveraAuthActivity authActivity) {
        this.authActivity = authActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Runs first, so the interfaces are registered before any of the snippets below are
        // evaluated.
        JavascriptInterfaceRegistry.restoreInterfaces(webView);
        if (VERSION.SDK_INT <= VERSION_CODES.JELLY_BEAN_MR2) {
            // Injection order is the date picker (API 18 and below), then the JS bridge, then
            // native text inputs.
            this.authActivity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        }
        // Re-injected on every page finish, because each page load starts a fresh JavaScript
        // context.
        this.authActivity.webPage.webView.evaluateJs(this.authActivity.jsInterface.script);
        // Requires both a small screen and a native_inputs variant equal to "on", compared
        // case-insensitively. The label passed to the snippet comes from the galvera_done_text
        // string resource.
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")) {
            this.authActivity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(this.authActivity.getResources().getString(R.string.galvera_done_text)));
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        JavascriptInterfaceRegistry.restoreInterfaces(view);
        // Unlike AddConnectionWebClient, progress is hidden as soon as a page starts.
        if (this.authActivity.webPage != null) {
            this.authActivity.webPage.hideProgress();
        }
        super.onPageStarted(view, url, favicon);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null response from PrefetchManager lets the WebView fetch the resource itself.
        return PrefetchManager.getResponse(url);
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        Intent intent = this.authActivity.getIntent();
        if (intent != null && intent.hasExtra("redirect_uri") && intent.getStringExtra("redirect_uri") != null && url.indexOf(intent.getStringExtra("redirect_uri")) == 0) {
            Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (NullPointerException e) {
                new StringBuilder("NPE uri parsing: ").append(url).toString();
                // If parsing throws, returning false lets the WebView load the redirect URL
                // itself.
                return false;
            }
            String code = uri.getQueryParameter("code");
            // Without a code, the activity finishes with result 1.
            if (code == null) {
                Bundle bundle = new Bundle();
                bundle.putString("error", "no code returned");
                // Result code 1 with an error entry. The branch that has a code does not finish
                // the activity here.
                this.authActivity.finishWithResult(1, bundle);
            } else {
                new StringBuilder("Process code: ").append(code).toString();
                // Form body for the authorization_code grant. client_secret is taken from the
                // intent extras.
                List<NameValuePair> params = new ArrayList();
                params.add(new BasicNameValuePair("client_id", this.authActivity.getIntent().getStringExtra("client_id")));
                params.add(new BasicNameValuePair("client_secret", this.authActivity.getIntent().getStringExtra("client_secret")));
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                params.add(new BasicNameValuePair("redirect_uri", this.authActivity.getIntent().getStringExtra("redirect_uri")));
                params.add(new BasicNameValuePair("code", code));
                UrlEncodedFormEntity ent = null;
                try {
                    ent = new UrlEncodedFormEntity(params);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // TokenCallback handles the token response. Returning true keeps the redirect out
                // of the WebView.
                HttpHelper.executeWithEntity(HttpMethod.POST, Config.getConfigValue("kGalveraAccessTokenURLKey"), ent, new AccessTokenCallback(this.authActivity));
            }
            // Returned for every redirect_uri match, with or without a code, so the WebView never
            // loads the redirect.
            return true;
        } else if (url.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) != 0 && url.indexOf(Config.getConfigValue("kGalveraTosURLKey")) != 0) {
            // The URL starts with neither the privacy-policy nor the terms URL, so the WebView
            // loads it in place.
            return false;
        } else {
            // Opens the policy or terms page in a new activity, with a listener that holds this
            // client. Returning true keeps the current page from navigating away.
            ViewLauncher.openUrl(url, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));
            return true;
        }
    }
}
