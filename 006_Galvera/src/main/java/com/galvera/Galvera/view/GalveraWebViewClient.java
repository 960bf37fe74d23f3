/*
 * Handles page-load, navigation, error and resource events for one GalveraWebView, reading and
 * updating that view's shared fields (pageLoaded, failingUrl, callbackPending, callback) and
 * branching on its contentType. onPageStarted clears pageLoaded, and the first onPageFinished
 * after it runs the SOCIAL setup: it injects scripts and window.settings, then notifies the view's
 * callback. onReceivedError records the failing URL so that a later finish for that URL skips the
 * callback. For SOCIAL and AUTH content, links to other hosts open in a separate browser activity,
 * and requests from any content except BROWSER go through ResourceInterceptor.
 */
package com.galvera.Galvera.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.BaseWebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.account.Account;
import com.galvera.Galvera.communication.resources.ResourceInterceptor;
import com.galvera.Galvera.config.BuildFlags;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.device.SystemInfo;

import java.net.URL;

import org.json.JSONObject;

/**
 * GalveraWebViewClient class is responsible for controlling webview events
 * received from WebView
 */
public final class GalveraWebViewClient extends BaseWebViewClient {

    /**
     * The view whose state fields this client reads and writes. It is set once in the constructor.
     */
    final GalveraWebView webView;

    /**
     * Constructor method
     * 
     * @param webView
     *            GalveraWebView which is controlled
     */
    public GalveraWebViewClient(final GalveraWebView webView) {
        super();
        this.webView = webView;
    }

    /**
     * Page loading starts event
     */
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        WebViewHelper.refresh(view);
        super.onPageStarted(view, url, favicon);
        // Clearing pageLoaded makes the next onPageFinished treat this as a new load, so the
        // SOCIAL setup and callback run again for it.
        webView.pageLoaded = false;
    }

    /**
     * Page loading finished event
     */
    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        WebViewHelper.refresh(view);

        // The block runs once per load. pageLoaded is still false on the first finish after
        // onPageStarted and is set true at the end of this method, so later finish events for the
        // same load skip it.
        if (webView.contentType == WebViewContentType.SOCIAL && !webView.pageLoaded) {
            JSONObject json = null;

            // When no settings JSON is available an empty object is used instead, so
            // window.settings is still assigned, e.g. "window.settings = {}".
            json = BuildFlags.getSettingsJson();
            if (json == null) {
                json = new JSONObject();
            }

            // Inject scripts
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The date picker snippet is injected only on API levels up to JELLY_BEAN_MR2
                // (18).
                webView.injectJavaScript(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
            }

            // Both conditions must hold: a small phone and the "native_inputs" account setting
            // equal to "on", compared ignoring case. The localized done text is built into the
            // snippet.
            if (SystemInfo.isSmallPhone() && Account.getSetting("native_inputs").equalsIgnoreCase("on")) {
                final String doneText = webView.getResources().getString(R.string.galvera_done_text);
                webView.injectJavaScript(GalveraWebViewInputExtensions.textInputJsSnippet(doneText));
            }

            // Set social window settings
            final String windowJS = "window.settings = " + json.toString();
            webView.injectJavaScript(windowJS);

            // The callback is skipped when this URL matches the one onReceivedError last recorded
            // as failing. callbackPending is set before onPageLoaded, and failingUrl is cleared
            // after a successful report.
            if (webView.callback != null && (webView.failingUrl == null || !webView.failingUrl.equals(url))) {
                webView.callbackPending = true;
                webView.callback.onPageLoaded(url);
                webView.failingUrl = null;
            }
        }

        if (!webView.pageLoaded) {
            webView.pageLoaded = true;
        }
    }

    /**
     * URL override loading event
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        // A null URL is not overridden; the WebView handles it.
        if (url == null) {
            return false;
        }

        if (webView.contentType == WebViewContentType.SOCIAL || webView.contentType == WebViewContentType.AUTH) {
            URL baseUrl = null;
            URL intentUrl = null;
            try {
                baseUrl = new URL(ClientIdHolder.getValue("kGalveraBaseWebUrlKey"));
                intentUrl = new URL(url);
            } catch (Exception e) {
                GalveraLog.info("Couldn't create reference url");
            }

            // Hosts are compared ignoring case. A host that differs from the configured base web
            // URL's host opens in a new browser activity, and true stops this WebView from loading
            // it.
            if (baseUrl != null && intentUrl != null && !baseUrl.getHost().equalsIgnoreCase(intentUrl.getHost())) {
                // Prevent opening external urls in Galvera activities and open them in browser activity
                BrowserLauncher.open(url, OpenType.NEW_ACTIVITY, true, false, new BrowserResultListener(this));
                return true;
            }
        } else if (webView.contentType == WebViewContentType.BROWSER) {
            // BROWSER content, and any other type, leaves every URL to the WebView.
            return false;
        }

        return false;
    }

    /**
     * Error received event
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        final String error = errorCode + " (" + failingUrl + ") " + description;
        // failingUrl is recorded only when an error listener exists, so only then can
        // onPageFinished suppress the loaded callback for that URL.
        if (super.errorListener != null) {
            webView.failingUrl = failingUrl;
            super.errorListener.onError(failingUrl);
        }

        // An error cancels any pending page-loaded callback state set in onPageFinished.
        if (webView.callbackPending) {
            webView.callbackPending = false;
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Resource loading event
     */
    @Override
    public final void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // BROWSER content skips the interceptor, and returning null lets the WebView fetch the
        // resource normally.
        if (webView.contentType != WebViewContentType.BROWSER) {
            return ResourceInterceptor.intercept(url);
        }
        return null;
    }
}
