package com.galvera.Galvera.view;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvera.Galvera.device.GalveraLog;
/**
 * Runs a script in the web view and picks the call by API level. A null script is only logged.
 */
final class JavascriptEvaluator implements Runnable
{
    private String script = null;
    final GalveraWebView webView;
    private WebView nativeWebView = null;

    public JavascriptEvaluator(GalveraWebView paramGalveraWebView, String paramString, WebView paramWebView)
    {
        this.webView = paramGalveraWebView;
        this.script = paramString;
        this.nativeWebView = paramWebView;
    }

    public final void run()
    {
        if (this.script != null)
        {
            int i = Build.VERSION.SDK_INT;
            int j = 0;
            // From API 19, evaluateJavascript is looked up by reflection and called with no result
            // callback. Errors are dropped silently.
            if (i >= 19)
            {
                new StringBuilder("Using KitKat evaluateJavascript: ").append(this.script).toString();
                try
                {
                    Object[] arrayOfObject = new Object[2];
                    // j is 0 here, so this fills the script slot.
                    arrayOfObject[j] = this.script;
                    arrayOfObject[1] = null;
                    WebView.class.getMethod("evaluateJavascript", new Class[] { String.class, ValueCallback.class }).invoke(this.nativeWebView, arrayOfObject);
                    return;
                }
                catch (Exception localException)
                {
                    return;
                }
            }
            else
            {
                try
                {
                    // Below API 19 the script goes through loadUrl, which runs it only when it is
                    // a javascript: url.
                    this.webView.loadUrl(this.script);
                    new StringBuilder("Runner loadURL ran: ").append(this.script).toString();
                    return;
                }
                catch (Exception localException)
                {
                    GalveraLog.error("Error while processing JavaScriptString!");
                    return;
                }
            }
        }
        GalveraLog.error("Could not process JavaScript, the string is NULL");
    }
}
