/*
 * Runnable that hands a script to the web view's internal core object as a Message, using the
 * sendMessage Method and core instance that GalveraWebView holds. Any Throwable from the
 * reflective call is caught and logged.
 */
package com.galvera.Galvera.view;

import android.os.Message;

import com.galvera.Galvera.device.GalveraLog;
// evaluate JS by invoking the web view's sendMessage method reflectively
final class JsSendMessageRunner implements Runnable
{
    final GalveraWebView webView;
    final String script;

    JsSendMessageRunner(GalveraWebView webView, String script)
    {
        this.webView = webView;
        this.script = script;
    }

    public final void run()
    {
        // Message.obtain takes a pooled message; the script travels as its obj, with what set to
        // 194.
        Message message = Message.obtain(null, 194, this.script);
        try
        {
            new StringBuilder("Running JS string using sendMessage method: ").append(this.script).toString();
            this.webView.sendMessageMethod.invoke(this.webView.webViewCore, new Object[] { message });
            return;
        }
        catch (Throwable e)
        {
            GalveraLog.error("Failed to evaluate javascript using send message!");
        }
    }
}
