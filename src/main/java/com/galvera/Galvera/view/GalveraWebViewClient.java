/*
 * Web view client that sets loading rules by the owning GalveraWebView's content mode and keeps
 * that view's ready, lastUrl and navigateMode state. A page start clears ready. The first finish
 * of a SOCIAL page injects settings and input scripts, may tell the listener the page loaded, and
 * sets ready. Load errors record the failing URL so that URL is not then reported as loaded.
 * Outside BROWSER mode requests can be served by PrefetchManager, and in SOCIAL or AUTH mode links
 * to other hosts open in a new browser activity.
 */
package com.galvera.Galvera.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.WebAppViewClient;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import java.net.URL;

import org.json.JSONObject;

public final class GalveraWebViewClient extends WebAppViewClient
{
    final GalveraWebView webView;

    public GalveraWebViewClient(GalveraWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        new StringBuilder("Finished url: ").append(url).toString();
        // ready is cleared in onPageStarted and set at the end of this method, so this block runs
        // once per page load.
        if ((this.webView.mode == ContentType.SOCIAL) && (!this.webView.ready))
        {
            JSONObject settings = DeviceInfo.buildWebAppSettings();
            // Missing settings still yield an empty object, so window.settings is set to {} rather
            // than skipped.
            if (settings == null)
                settings = new JSONObject();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                this.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
            // getVariant must not return null here, since equalsIgnoreCase is called on its
            // result.
            if ((DeviceUtils.isSmallScreen()) && (AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")))
            {
                this.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(this.webView.getResources().getString(R.string.galvera_done_text)));
            }
            this.webView.evaluateJs("window.settings = " + settings.toString());
            // A URL equal to lastUrl is the one that just failed in onReceivedError, so it is not
            // reported as loaded. Example: a failure on page A sets lastUrl to A, and A's later
            // finish is skipped. A finish of page B then reports B and clears lastUrl.
            if ((this.webView.listener != null) && ((this.webView.lastUrl == null) || (!this.webView.lastUrl.equals(url))))
            {
                this.webView.navigateMode = true;
                this.webView.listener.onPageLoaded(url);
                this.webView.lastUrl = null;
            }
        }
        if (!this.webView.ready)
            this.webView.ready = true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        this.webView.ready = false;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // The failure goes through the listener field inherited from WebAppViewClient, and lastUrl
        // is recorded only when that listener exists.
        if (this.listener != null)
        {
            this.webView.lastUrl = failingUrl;
            this.listener.onPageLoadFailed(failingUrl);
        }
        // Clears the flag that onPageFinished set when it reported a page as loaded.
        if (this.webView.navigateMode)
            this.webView.navigateMode = false;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);
    }

    /**
     * Returning null lets the web view fetch normally; BROWSER pages never use PrefetchManager.
     */
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (this.webView.mode != ContentType.BROWSER)
            return PrefetchManager.getResponse(url);
        return null;
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        URL baseUrl = null;
        URL targetUrl = null;
        // Only SOCIAL and AUTH check links; every other mode returns false and the web view loads
        // the URL itself.
        if ((this.webView.mode != ContentType.SOCIAL) && (this.webView.mode != ContentType.AUTH))
        {
            if (this.webView.mode == ContentType.BROWSER)
                return false;
        }
        else
        {
            try
            {
                baseUrl = new URL(Config.getConfigValue("kGalveraBaseWebUrlKey"));
                targetUrl = new URL(url);
            }
            catch (Exception e)
            {
                GalveraLog.error("Couldn't create reference url");
            }
            // urls that cannot be parsed are left to the web view
            if ((baseUrl == null) || (targetUrl == null))
                return false;
            // urls on other hosts open in the Galvera browser
            if (!baseUrl.getHost().equalsIgnoreCase(targetUrl.getHost()))
            {
                new StringBuilder("Opening Galvera browser for url: ").append(url).toString();
                // Example: with the base URL on host X, a link to host Y opens a new browser
                // activity, and returning true keeps this view on its page. A link to host X in
                // other letter case counts as the same host and loads here.
                ViewLauncher.openUrl(url, OpenType.NEW_ACTIVITY, true, false, new EmptyResultCallback(this));
                return true;
            }
        }
        return false;
    }
}
