/*
 * Chrome client for GalveraWebView that reduces console source paths to file names and grows the
 * app cache quota on demand.
 */
package com.galvera.Galvera.view;

import android.webkit.WebStorage;

import com.galvera.Galvera.communication.TitleWebChromeClient;

import java.io.File;

public final class GalveraWebChromeClient extends TitleWebChromeClient
{
    final GalveraWebView webView;

    public GalveraWebChromeClient(GalveraWebView webView)
    {
        this.webView = webView;
    }

    public final void onConsoleMessage(String msg, int lineNumber, String sourceId)
    {
        String sourceName = sourceId;
        File source = null;
        // A null sourceId makes File throw and leaves the full id; otherwise /a/b/app.js becomes
        // app.js.
        try
        {
            source = new File(sourceId);
        }
        catch (Exception e)
        {
        }

        if (source != null && source.getName() != null)
        {
            sourceName = source.getName();
        }
    }

    public final void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
    {
        // Allocate twice the requested app cache size
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

}
