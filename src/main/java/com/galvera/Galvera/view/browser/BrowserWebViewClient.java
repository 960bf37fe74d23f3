package com.galvera.Galvera.view.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.device.DeviceUtils;

final class BrowserWebViewClient extends WebViewClient
{
    final GalveraBrowserActivity activity;
    
    BrowserWebViewClient(GalveraBrowserActivity browserActivity)
    {
        super();
        activity = browserActivity;
    }
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
        activity.browserView.hideProgress();
        // The date picker script is only added on API 18 or lower.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            activity.browserView.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on"))
            activity.browserView.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        // Routes page calls to window.close into the ext_window interface registered by the
        // activity, passing the argument as a JSON string, or {} when none is given.
        activity.browserView.webView.evaluateJs("window.close = function (data) { data = data || {}; ext_window.close(JSON.stringify(data)); };");
        Uri uri = Uri.parse(url);
        // The token getter is injected only for a logged-in user on an https page whose host is
        // the domain in the check or one of its subdomains; e.g. an http page on that host, or an
        // https page on any other host, gets nothing.
        if (AccountManager.isLoggedIn() && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && (uri.getHost().equalsIgnoreCase("galvera.com") || uri.getHost().endsWith(".galvera.com")))
            activity.browserView.webView.evaluateJs((new StringBuilder("window.accessToken = function () { return \"")).append(AccountManager.getCurrent().accessToken).append("\"; };").toString());
        if (activity.browserView.bottomBar != null)
        {
            float backAlpha;
            // Full opacity when history allows the step, half opacity when it does not.
            if (view.canGoBack())
                backAlpha = 1.0F;
            else
                backAlpha = 0.5F;
            activity.browserView.bottomBar.setBackAlpha(backAlpha);
            float forwardAlpha;
            if (view.canGoForward())
                forwardAlpha = 1.0F;
            else
                forwardAlpha = 0.5F;
            activity.browserView.bottomBar.setForwardAlpha(forwardAlpha);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap)
    {
        activity.browserView.showProgress();
        if (activity.browserView.bottomBar != null)
        {
            float backAlpha;
            if (view.canGoBack())
                backAlpha = 1.0F;
            else
                backAlpha = 0.5F;
            activity.browserView.bottomBar.setBackAlpha(backAlpha);
            float forwardAlpha;
            if (view.canGoForward())
                forwardAlpha = 1.0F;
            else
                forwardAlpha = 0.5F;
            activity.browserView.bottomBar.setForwardAlpha(forwardAlpha);
        }
        super.onPageStarted(view, url, bitmap);
    }

    /**
     * Returning false lets the web view load every URL itself.
     */
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return false;
    }
}
