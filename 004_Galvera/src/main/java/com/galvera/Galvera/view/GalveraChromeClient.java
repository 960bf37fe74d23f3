package com.galvera.Galvera.view;

import android.webkit.WebStorage;

import com.galvera.Galvera.communication.WebAppChromeClient;

import java.io.File;

public final class GalveraChromeClient extends WebAppChromeClient
{
    final GalveraWebView webView;

    public GalveraChromeClient(GalveraWebView paramGalveraWebView)
    {
        this.webView = paramGalveraWebView;
    }

    public final void onConsoleMessage(String paramString1, int paramInt, String paramString2)
    {
        String str2 = paramString2;
        File localFile = null;
        // new File throws on a null source id, and the id is then used unchanged.
        try
        {
            localFile = new File(paramString2);
        }
        catch (Exception localException)
        {
        }
        // show only the file name of the source
        if ((localFile != null) && (localFile.getName() != null))
            str2 = localFile.getName();
        new StringBuilder("JavaScript (sourceId=").append(str2).append(", line=").append(paramInt).append("): ").append(paramString1).toString();
    }

    public final void onReachedMaxAppCacheSize(long paramLong1, long paramLong2, WebStorage.QuotaUpdater paramQuotaUpdater)
    {
        // Grants twice the first argument each time the limit is reached, so 5,000,000 bytes
        // becomes 10,000,000. No upper cap is applied here.
        paramQuotaUpdater.updateQuota(paramLong1 * 2L);
    }
}
