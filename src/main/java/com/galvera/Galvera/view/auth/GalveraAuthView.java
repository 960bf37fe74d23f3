/*
 * Builds an overlay panel from an auth layout and binds a top bar, a web view and a progress bar
 * to child views found by ID. Progress changes are posted to the root view's message queue rather
 * than applied directly, so they run on that view's thread.
 */
package com.galvera.Galvera.view.auth;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBarView;
import com.galvera.Galvera.view.ViewOverlayPanel;

public final class GalveraAuthView extends ViewOverlayPanel
{
    protected ProgressBar progressBar;
    protected TopBarView topBar;
    protected GalveraWebView webView;

    public GalveraAuthView(Context context)
    {
        super(context);
        topBar = null;
        webView = null;
        progressBar = null;
        // setView must run before the lookups below, because they read the view field it fills.
        setView(inflate(R.layout.galvera_auth_layout));
        topBar = new TopBarView(context);
        topBar.setView(view.findViewById(R.id.galveraAuthTopBar));
        webView = (GalveraWebView)view.findViewById(R.id.galveraAuthWebView);
        progressBar = (ProgressBar)view.findViewById(R.id.galveraAuthProgressBar);
    }

    public final void showProgress()
    {
        view.post(new ShowProgressRunnable(this));
    }

    public final void hideProgress()
    {
        view.post(new HideProgressRunnable(this));

    }
}
