package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.BaseWebViewClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpResponses;
import com.galvera.Galvera.communication.cache.RequestInterceptor;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.communication.account.Account;
import com.galvera.Galvera.view.OpenMode;
import com.galvera.Galvera.view.UrlOpener;
import com.galvera.Galvera.view.WebViewHelper;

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
final class AuthWebClient extends BaseWebViewClient {
    final GalveraAuthActivity authActivity;

    AuthWebClient(GalveraAuthActivity authActivity) {
        this.authActivity = authActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        WebViewHelper.prepare(webView);
        if (VERSION.SDK_INT <= 18) {
            // Injection order is the date picker (API 18 and below), then the JS bridge, then
            // native text inputs.
            this.authActivity.authContainer.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        }
        // Re-injected on every page finish, because each page load starts a fresh JavaScript
        // context.
        this.authActivity.authContainer.webView.evaluateJs(this.authActivity.inputHandler.script);
        if (SystemInfo.isSmallPhone() && Account.getSetting("native_inputs").equalsIgnoreCase("on")) {
            this.authActivity.authContainer.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(this.authActivity.getResources().getString(R.string.galvera_done_text)));
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        WebViewHelper.prepare(view);
        // Unlike AddConnectionWebClient, progress is hidden as soon as a page starts.
        if (this.authActivity.authContainer != null) {
            this.authActivity.authContainer.hideProgress();
        }
        super.onPageStarted(view, url, favicon);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return RequestInterceptor.intercept(url);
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
                return false;
            }
            String code = uri.getQueryParameter("code");
            // Without a code, the activity finishes with result 1.
            if (code == null) {
                Bundle bundle = new Bundle();
                bundle.putString("error", "no code returned");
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
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                // TokenCallback handles the token response. Returning true keeps the redirect out
                // of the WebView.
                HttpResponses.request(HttpMethod.POST, ClientIdHolder.get("kGalveraAccessTokenURLKey"), ent, new TokenCallback(this.authActivity));
            }
            return true;
        } else if (url.indexOf(ClientIdHolder.get("kGalveraPrivacyPolicyURLKey")) != 0 && url.indexOf(ClientIdHolder.get("kGalveraTosURLKey")) != 0) {
            return false;
        } else {
            UrlOpener.open(url, OpenMode.NEW_ACTIVITY, true, false, new AuthLinkHandler(this));
            return true;
        }
    }
}
