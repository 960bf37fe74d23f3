package com.galvera.Galvera.view.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.WebAppViewClient;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

final class AuthActivityWebViewClient extends WebAppViewClient
{
    final GalveraAuthActivity activity;
    
    AuthActivityWebViewClient(GalveraAuthActivity everyplayauthactivity)
    {
        super();
        activity = everyplayauthactivity;
    }

    @Override
    public final void onPageFinished(WebView webview, String s)
    {
        if (android.os.Build.VERSION.SDK_INT <= 18)
            activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        activity.webPage.webView.evaluateJs(activity.jsInterface.script);
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on"))
            activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        if (!activity.loaded && activity.webPage != null)
            activity.webPage.hideProgress();
        super.onPageFinished(webview, s);
    }

    @Override
    public final void onPageStarted(WebView webview, String s, Bitmap bitmap)
    {
        if (activity.webPage != null)
            activity.webPage.showProgress();
        super.onPageStarted(webview, s, bitmap);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView webview, String s)
    {
        return PrefetchManager.getResponse(s);
    }

    public final boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        boolean flag = true;
        if (s.indexOf(((GalveraAuthActivity)activity).getIntent().getStringExtra("redirect_uri")) == 0)
        {
            String s1 = Uri.parse(s).getQueryParameter("code");
            GalveraAuthActivity.processCode((GalveraAuthActivity)activity, s1);
        } else
        if (s.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || s.indexOf(Config.getConfigValue("kGalveraTosURLKey")) == 0)
            ViewLauncher.openUrl(s, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));

        else
            flag = false;
        return flag;
    }
}
