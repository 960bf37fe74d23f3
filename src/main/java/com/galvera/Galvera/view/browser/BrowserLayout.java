/*
 * Inflates the browser screen and wraps its parts: a top bar, a bottom toolbar, the web view and a
 * progress bar. Each part is found by id in the inflated view.
 */
package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBar;

public final class BrowserLayout extends BaseView {
    public BrowserLayout(Context context) {
        super(context);
        
        // Must run first, because every lookup below searches this view. An id that is not found
        // leaves its field null.
        setView(inflate(R.layout.galvera_browser_layout));

        topBar = new TopBar(context);
        topBar.setView(super.view.findViewById(R.id.galveraBrowserTopBar));

        toolbar = new BrowserToolbar(context);
        toolbar.setView(super.view.findViewById(R.id.galveraBrowserBottomBar));

        webView = (GalveraWebView)super.view.findViewById(R.id.galveraBrowserWebView);

        progressBar = (ProgressBar)super.view.findViewById(R.id.galveraBrowserProgressBar);
    }

    public final void showProgress() {
        // Posting keeps visibility changes on the UI thread when web view callbacks call in from
        // elsewhere. Repeated calls just queue more posts, which run in order, so the last call
        // decides the final state.
        super.view.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void hideProgress() {
        super.view.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    protected TopBar topBar;
    protected BrowserToolbar toolbar;
    protected GalveraWebView webView;
    protected ProgressBar progressBar;
}
