/*
 * Keeps the in-app browser's controls in step with its web view. Progress shows at each page start
 * and hides at finish, and the toolbar's back and forward buttons drop to half opacity when there
 * is no history in that direction. After each load it injects input-helper scripts and replaces
 * window.close with a bridge to the ext_window interface. For HTTPS pages on one fixed domain and
 * its subdomains, it also exposes the current access token through a window.accessToken function.
 * Every navigation loads in place.
 */
package com.galvera.Galvera.view.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.remote.RemoteConfig;
import com.galvera.Galvera.identity.DeviceIdentifier;
import com.galvera.Galvera.settings.GalveraSettings;

final class BrowserWebViewClient extends WebViewClient {
	BrowserWebViewClient(GalveraBrowserActivity browserActivity){
		this.activity = browserActivity;
	}
	
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        activity.browserLayout.showProgress();
        
        if(activity.browserLayout.toolbar != null) {
            // The opacities are set at page start as well as at finish, so the buttons match the
            // history at both points.
            activity.browserLayout.toolbar.setBackAlpha(webview.canGoBack() ? 1.0f : 0.5f);
            activity.browserLayout.toolbar.setForwardAlpha(webview.canGoForward() ? 1.0f : 0.5f);
        }
        
        super.onPageStarted(webview, url, favicon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        activity.browserLayout.hideProgress();
        
        if (android.os.Build.VERSION.SDK_INT <= 18) {
        	activity.browserLayout.webView.runJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        }

        if (GalveraSettings.isGalveraReady() && RemoteConfig.get("native_inputs").equalsIgnoreCase("on")) {
            activity.browserLayout.webView.runJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        }
        
        // Pages call window.close(obj). A missing argument becomes {} and is sent as a JSON
        // string, so the native side always receives text.
        activity.browserLayout.webView.runJs("window.close = function (data) { data = data || {}; ext_window.close(JSON.stringify(data)); };");

        // A URL with no host, such as about:blank, fails the null-host check and gets no token
        // function.
        Uri parsedUrl = Uri.parse(url);

        // Pages on galvera.com served over HTTPS get the current access token
        if (DeviceIdentifier.hasAccessToken() && "https".equalsIgnoreCase(parsedUrl.getScheme()) && parsedUrl.getHost() != null
                && (parsedUrl.getHost().equalsIgnoreCase("galvera.com") || parsedUrl.getHost().endsWith(".galvera.com"))) {
        	activity.browserLayout.webView.runJs("window.accessToken = function () { return \"" + DeviceIdentifier.getCurrent().accessToken + "\"; };");
        }
        
        
        if(activity.browserLayout.toolbar != null) {
            activity.browserLayout.toolbar.setBackAlpha(webView.canGoBack() ? 1.0f : 0.5f);
            activity.browserLayout.toolbar.setForwardAlpha(webView.canGoForward() ? 1.0f : 0.5f);
        }
        
        
        super.onPageFinished(webView, url);
    }
    
    final GalveraBrowserActivity activity;

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning false lets every link load inside this web view.
        return false;
    }

}
