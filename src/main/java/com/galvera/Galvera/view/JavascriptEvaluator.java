/*
 * Runnable that evaluates a script string in a web view, choosing the method by platform level. On
 * KITKAT and later it calls WebView.evaluateJavascript by reflection on the native view, with no
 * result callback. Earlier versions pass the script to the wrapper's loadUrl. Exceptions are
 * caught in both paths, and a null script is only logged.
 */
package com.galvera.Galvera.view;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvera.Galvera.device.GalveraLog;
final class JavascriptEvaluator implements Runnable
{
    private String script = null;
    final GalveraWebView webView;
    private WebView nativeWebView = null;

    public JavascriptEvaluator(GalveraWebView webView, String script, WebView nativeWebView)
    {
        this.webView = webView;
        this.script = script;
        this.nativeWebView = nativeWebView;
    }

    public final void run()
    {
        if (this.script != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                new StringBuilder("Using KitKat evaluateJavascript: ").append(this.script).toString();
                try
                {
                    Object[] args = new Object[2];
                    args[0] = this.script;
                    args[1] = null;
                    // Reflection avoids a direct reference to a method that older platform
                    // versions lack; the null callback discards the script's result.
                    WebView.class.getMethod("evaluateJavascript", new Class[] { String.class, ValueCallback.class }).invoke(this.nativeWebView, args);
                    return;
                }
                catch (Exception e)
                {
                    // A reflection failure ends the run silently, with no fallback to loadUrl.
                    return;
                }
            }
            else
            {
                try
                {
                    this.webView.loadUrl(this.script);
                    new StringBuilder("Runner loadURL ran: ").append(this.script).toString();
                    return;
                }
                catch (Exception e)
                {
                    GalveraLog.error("Error while processing JavaScriptString!");
                    return;
                }
            }
        }
        // Reached only when script is null, since both branches return.
        GalveraLog.error("Could not process JavaScript, the string is NULL");
    }
}
