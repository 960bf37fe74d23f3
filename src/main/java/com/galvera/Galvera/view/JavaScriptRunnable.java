/*
 * Runs a script in a WebView from whatever thread executes it. On KitKat and later, it calls
 * evaluateJavascript on the target view through reflection, with no result callback. Earlier
 * versions pass the script to loadUrl on the GalveraWebView instead.
 */
package com.galvera.Galvera.view;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.Method;

/**
 * Runnable that runs a JavaScript string in a WebView.
 */
final class JavaScriptRunnable implements Runnable
{
    private String javaScript = null;
    private WebView webViewTarget = null;
    final GalveraWebView webView;

    public JavaScriptRunnable(GalveraWebView current, String js, WebView target)
    {
        this.webView = current;
        this.javaScript = js;
        this.webViewTarget = target;
    }

    public final void run()
    {
        if (javaScript != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Any reflection or script failure here is silently dropped, with no fallback to
                // loadUrl.
                try
                {
                    String name = "evaluateJavascript";
                    Method method = WebView.class.getMethod(name, String.class, ValueCallback.class);
                    method.invoke(webViewTarget, javaScript, null);
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                // Older versions run the script through loadUrl
                try
                {
                    // This targets the stored GalveraWebView, not webViewTarget, so the two paths
                    // can hit different views when the constructor got different ones.
                    webView.loadUrl(javaScript);
                }
                catch (Exception e)
                {
                    GalveraLog.error("Error while processing JavaScriptString!");
                }
            }
        }
        else
        {
            // A null script is only logged; nothing is run on either path.
            GalveraLog.error("Could not process JavaScript, the string is NULL");
        }
    }
}
