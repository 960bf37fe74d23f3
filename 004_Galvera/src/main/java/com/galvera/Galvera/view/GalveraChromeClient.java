/*
 * Chrome client for a GalveraWebView. It trims console source paths to their file name and raises
 * the app cache quota when the page reaches its limit.
 */
package com.galvera.Galvera.view;

import android.webkit.WebStorage;

import com.galvera.Galvera.communication.WebAppChromeClient;

import java.io.File;

public final class GalveraChromeClient extends WebAppChromeClient
{
    final GalveraWebView webView;

    public GalveraChromeClient(GalveraWebView webView)
    {
        this.webView = webView;
    }

    public final void onConsoleMessage(String message, int lineNumber, String sourceId)
    {
        String source = sourceId;
        File file = null;
        try
        {
            // new File throws for a null sourceId; the catch then leaves source as given.
            file = new File(sourceId);
        }
        catch (Exception e)
        {
        }
        // show only the file name of the source
        if ((file != null) && (file.getName() != null))
            source = file.getName();
        new StringBuilder("JavaScript (sourceId=").append(source).append(", line=").append(lineNumber).append("): ").append(message).toString();
    }

    public final void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
        // Grants twice the space needed. Example: spaceNeeded of 5 MB sets a quota of 10 MB.
        quotaUpdater.updateQuota(spaceNeeded * 2L);
    }
}
