/*
 * Hooks one GalveraWebView's page lifecycle, navigation and resource loading, sharing that view's
 * mode, loading, currentUrl and urlLoadPending fields. Every page start and finish re-attaches the
 * interfaces tracked by JavascriptInterfaceRegistry. In SOCIAL mode a finished page gets injected
 * scripts and a window.settings object. The page-load listener hears of it unless onReceivedError
 * recorded that same URL. In SOCIAL and AUTH mode, links to other hosts open through ViewLauncher
 * and resources pass through ResourceInterceptor; BROWSER mode leaves both to the WebView.
 */
package com.galvera.Galvera.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.BaseWebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.resources.ResourceInterceptor;
import com.galvera.Galvera.communication.settings.SettingsStore;
import com.galvera.Galvera.util.FeatureFlags;
import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.config.DeveloperSettings;
import com.galvera.Galvera.device.GalveraLog;
import java.net.URL;

import org.json.JSONObject;

/**
 * WebViewClient for GalveraWebView
 */
public final class GalveraWebViewClient extends BaseWebViewClient
{

    final GalveraWebView webView;

    public GalveraWebViewClient(GalveraWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {

        // Interfaces are re-added as each page starts and again when it finishes, using whatever
        // the registry holds for this view at that moment.
        JavascriptInterfaceRegistry.restoreInterfaces(view);
        super.onPageStarted(view, url, favicon);

        // Clearing the flag arms onPageFinished. That method injects only while loading is false
        // and then sets it to true, so a repeated finish without a new start injects nothing.
        webView.loading = false;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        JavascriptInterfaceRegistry.restoreInterfaces(view);
        if (webView.mode == WebViewMode.SOCIAL && !webView.loading)
        {
            // Inject our own JS to Galvera WebView
            JSONObject settings = DeveloperSettings.getSettings();
            // A missing settings object becomes an empty one, so the page always gets
            // window.settings, at worst {}.
            if (settings == null)
            {
                settings = new JSONObject();
            }
            if (Build.VERSION.SDK_INT <= 18)
            {
                webView.runJavaScript(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
            }

            // Native text inputs need both the feature flag and the stored native_inputs setting
            // equal to on in any letter case; the done-button label comes from resources.
            if (FeatureFlags.isEnabled() && SettingsStore.get("native_inputs").equalsIgnoreCase("on"))
            {
                webView.runJavaScript(GalveraWebViewInputExtensions.textInputJsSnippet(webView.getResources().getString(R.string.galvera_done_text)));
            }
            webView.runJavaScript("window.settings = " + settings.toString());

            // Notify the listener unless this is the url that failed to load
            if (webView.pageLoadListener != null && (webView.currentUrl == null || !webView.currentUrl.equals(url)))
            {
                // Example: an error on X stores X in currentUrl, so X's finish skips the listener.
                // A later finish of Y notifies, and clearing currentUrl here lets a retried X
                // notify too. onReceivedError clears urlLoadPending again.
                webView.urlLoadPending = true;
                webView.pageLoadListener.onPageLoaded(url);
                webView.currentUrl = null;

            }
        }
        if (!webView.loading)
        {
            webView.loading = true;
        }
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String urlString)
    {
        boolean handled = false;
        // A null URL is never overridden; the WebView handles it.
        if (urlString == null)
        {
            return handled;
        }

        if (webView.mode == WebViewMode.SOCIAL || webView.mode == WebViewMode.AUTH)
        {
            URL baseUrl = null;
            URL toLoadUrl = null;

            try
            {
                // If either URL fails to parse, the host check below is skipped and false is
                // returned, so the WebView loads the link itself.
                baseUrl = new URL(ConfigStore.get("kGalveraBaseWebUrlKey"));
                toLoadUrl = new URL(urlString);
            }
            catch (Exception e)
            {
                GalveraLog.error("Couldn't create reference url");
            }

            if (baseUrl != null && toLoadUrl != null)
            {
                // Only hosts count, compared ignoring case, so a link whose host differs only in
                // letter case stays here. Any other host opens in a new activity with a toolbar
                // and not fullscreen, and returning true stops this view navigating.
                if (!baseUrl.getHost().equalsIgnoreCase(toLoadUrl.getHost()))
                {
                    ViewLauncher.openUrl(urlString, OpenType.NEW_ACTIVITY, true, false, new EmptyActivityResultListener(this));
                    handled = true;
                }
            }
        }
        else if (webView.mode == WebViewMode.BROWSER)
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        String errorDescription = Integer.toString(errorCode) + " (" + failingUrl + ") " + description;

        if (super.errorListener != null)
        {
            // Stored only when an error listener exists; this is what lets onPageFinished skip the
            // listener for this URL.
            webView.currentUrl = failingUrl;
            super.errorListener.onLoadError(failingUrl);
        }

        if (webView.urlLoadPending)
        {
            webView.urlLoadPending = false;
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, final String url)
    {
        // Null lets the WebView fetch the resource itself; outside BROWSER mode
        // ResourceInterceptor decides, and its own null result does the same.
        if (webView.mode != WebViewMode.BROWSER)
        {
            return ResourceInterceptor.intercept(url);
        }
        return null;
    }

}
