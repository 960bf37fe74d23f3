/*
 * WebView client for the auth screen that shows the activity's progress indicator when a page
 * starts and hides it when the page finishes. After each load it injects JavaScript into the page,
 * and it answers resource requests from PrefetchManager. Navigation to the intent's redirect URI
 * is caught so the authorization code goes to GalveraAuthActivity.processCode. Privacy policy and
 * terms links open in a new activity, and other URLs load in the WebView.
 */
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
    
    AuthActivityWebViewClient(GalveraAuthActivity authActivity)
    {
        super();
        activity = authActivity;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        // The date picker snippet is injected only on API level 18 and below.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
        activity.webPage.webView.evaluateJs(activity.jsInterface.script);
        // The text input snippet is added only on small screens when the "native_inputs" variant
        // is "on", compared without regard to case.
        if (DeviceUtils.isSmallScreen() && AbTestManager.getVariant("native_inputs").equalsIgnoreCase("on"))
            activity.webPage.webView.evaluateJs(GalveraWebViewInputExtensions.textInputJsSnippet(activity.getResources().getString(R.string.galvera_done_text)));
        // Progress is hidden here only while the activity's loaded flag is false.
        if (!activity.loaded && activity.webPage != null)
            activity.webPage.hideProgress();
        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap)
    {
        if (activity.webPage != null)
            activity.webPage.showProgress();
        super.onPageStarted(view, url, bitmap);
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // WebView loads the URL itself when the returned response is null.
        return PrefetchManager.getResponse(url);
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean handled = true;
        if (url.indexOf(activity.getIntent().getStringExtra("redirect_uri")) == 0)
        {
            String code = Uri.parse(url).getQueryParameter("code");
            GalveraAuthActivity.processCode(activity, code);
        } else
        if (url.indexOf(Config.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(Config.getConfigValue("kGalveraTosURLKey")) == 0)
            ViewLauncher.openUrl(url, OpenType.NEW_ACTIVITY, true, false, new AuthActivityResultListener(this));

        else
            handled = false;
        // Returning true keeps WebView from loading the URL, and false lets the load go ahead.
        return handled;
    }
}
