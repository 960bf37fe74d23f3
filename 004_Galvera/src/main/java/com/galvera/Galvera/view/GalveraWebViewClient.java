package com.galvera.Galvera.view;

import android.content.res.Resources;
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

/**
 * Injects settings and helper scripts into the social view once per page load, and decides which
 * urls stay in the view.
 */
public final class GalveraWebViewClient extends WebAppViewClient
{
    final GalveraWebView webView;

    public GalveraWebViewClient(GalveraWebView paramGalveraWebView)
    {
        this.webView = paramGalveraWebView;
    }

    @Override
    public final void onPageFinished(WebView paramWebView, String paramString)
    {
        super.onPageFinished(paramWebView, paramString);
        new StringBuilder("Finished url: ").append(paramString).toString();
        // Injection runs only in SOCIAL mode, and only on the first finish after onPageStarted
        // cleared ready. Later finishes for the same load skip it.
        if ((this.webView.mode == ContentType.SOCIAL) && (!this.webView.ready))
        {
            JSONObject localJSONObject = DeviceInfo.buildWebAppSettings();
            if (localJSONObject == null)
                localJSONObject = new JSONObject();
            // Only API level 18 and lower receive the date picker snippet.
            if (Build.VERSION.SDK_INT <= 18)
                this.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
            // Native text inputs need both a small screen and the native_inputs variant set to on,
            // compared ignoring case.
            if ((DeviceUtils.isSmallScreen()) && (AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on")))
            {
                GalveraWebView localGalveraWebView = this.webView;
                Resources localResources = this.webView.getResources();
                int i = R.string.galvera_done_text;
                localGalveraWebView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(localResources.getString(i)));
            }
            // Assigned after the snippets. When no settings could be built, it is an empty object.
            this.webView.evaluateJs("window.settings = " + localJSONObject.toString());
            // The listener is told of every load except the url that last failed. lastUrl is then
            // cleared, so a later load of that url reports again.
            if ((this.webView.listener != null) && ((this.webView.lastUrl == null) || (!this.webView.lastUrl.equals(paramString))))
            {
                this.webView.navigateMode = true;
                this.webView.listener.onPageLoaded(paramString);
                this.webView.lastUrl = null;
            }
        }
        if (!this.webView.ready)
            this.webView.ready = true;
    }

    @Override
    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
        super.onPageStarted(paramWebView, paramString, paramBitmap);
        // Clearing ready makes the next onPageFinished inject the settings again.
        this.webView.ready = false;
    }

    @Override
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
    {
        String str = paramInt + " (" + paramString2 + ") " + paramString1;
        if (this.listener != null)
        {
            // Recording the failed url keeps the following onPageFinished for it from reporting a
            // successful load.
            this.webView.lastUrl = paramString2;
            this.listener.onPageLoadFailed(paramString2);
        }
        if (this.webView.navigateMode)
            this.webView.navigateMode = false;
        super.onReceivedError(paramWebView, paramInt, paramString1, paramString2);
    }

    @Override
    public final void onLoadResource(WebView paramWebView, String paramString)
    {
        super.onLoadResource(paramWebView, paramString);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
    {
        // Every mode except BROWSER may be served from the prefetch cache. Returning null lets the
        // web view load the request itself.
        if (this.webView.mode != ContentType.BROWSER)
            return PrefetchManager.getResponse(paramString);
        return null;
    }

    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
        URL localURL1 = null;
        URL localURL2 = null;
        // Only SOCIAL and AUTH compare hosts. BROWSER and any other mode leave the url to the web
        // view.
        if ((this.webView.mode != ContentType.SOCIAL) && (this.webView.mode != ContentType.AUTH))
        {
            if (this.webView.mode == ContentType.BROWSER)
                return false;
        }
        else
        {
            try
            {
                localURL1 = new URL(Config.getConfigValue("kGalveraBaseWebUrlKey"));
                localURL2 = new URL(paramString);
            }
            catch (Exception localException)
            {
                GalveraLog.error("Couldn't create reference url");
            }
            // urls that cannot be parsed are left to the web view
            if ((localURL1 == null) || (localURL2 == null))
                return false;
            // urls on other hosts open in the Galvera browser
            if (!localURL1.getHost().equalsIgnoreCase(localURL2.getHost()))
            {
                new StringBuilder("Opening Galvera browser for url: ").append(paramString).toString();
                ViewLauncher.openUrl(paramString, OpenType.NEW_ACTIVITY, true, false, new EmptyResultCallback(this));
                return true;
            }
        }
        return false;
    }
}
