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
    
    BrowserWebViewClient(GalveraBrowserActivity everyplaybrowseractivity)
    {
        super();
        activity = everyplaybrowseractivity;
    }
    
    @Override
    public final void onPageFinished(WebView webview, String s)
    {
        activity.browserView.hideProgress();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            activity.browserView.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on"))
            activity.browserView.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        activity.browserView.webView.evaluateJs("window.close = function (data) { data = data || {}; ext_window.close(JSON.stringify(data)); };");
        Uri uri = Uri.parse(s);
        if (AccountManager.isLoggedIn() && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && (uri.getHost().equalsIgnoreCase("galvera.com") || uri.getHost().endsWith(".galvera.com")))
            activity.browserView.webView.evaluateJs((new StringBuilder("window.accessToken = function () { return \"")).append(AccountManager.getCurrent().accessToken).append("\"; };").toString());
        if (activity.browserView.bottomBar != null)
        {
            BrowserBottomBar browserbottombar1 = activity.browserView.bottomBar;
            float f;
            if (webview.canGoBack())
                f = 1.0F;
            else
                f = 0.5F;
            browserbottombar1.setBackAlpha(f);
            BrowserBottomBar browserbottombar = activity.browserView.bottomBar;
            float f1;
            if (webview.canGoForward())
                f1 = 1.0F;
            else
                f1 = 0.5F;
            browserbottombar.setForwardAlpha(f1);
        }
        super.onPageFinished(webview, s);
    }

    @Override
    public final void onPageStarted(WebView webview, String s, Bitmap bitmap)
    {
        activity.browserView.showProgress();
        if (activity.browserView.bottomBar != null)
        {
            BrowserBottomBar browserbottombar1 = activity.browserView.bottomBar;
            float f;
            if (webview.canGoBack())
                f = 1.0F;
            else
                f = 0.5F;
            browserbottombar1.setBackAlpha(f);
            BrowserBottomBar browserbottombar = activity.browserView.bottomBar;
            float f1;
            if (webview.canGoForward())
                f1 = 1.0F;
            else
                f1 = 0.5F;
            browserbottombar.setForwardAlpha(f1);
        }
        super.onPageStarted(webview, s, bitmap);
    }

    public final boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        return false;
    }
}
