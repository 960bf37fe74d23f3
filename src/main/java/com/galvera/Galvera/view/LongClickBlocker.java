/*
 * Long-click listener that returns true, consuming every long click so the view's default
 * long-press handling does not run.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class LongClickBlocker implements View.OnLongClickListener
{
    final GalveraWebView webView;

    LongClickBlocker(GalveraWebView webView)
    {
        this.webView = webView;
    }

    public final boolean onLongClick(View view)
    {
        return true;
    }
}
