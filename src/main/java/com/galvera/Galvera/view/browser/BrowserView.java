package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBarView;
import com.galvera.Galvera.view.ViewOverlayPanel;

public final class BrowserView extends ViewOverlayPanel
{
    protected BrowserBottomBar bottomBar;
    protected ProgressBar progressBar;
    protected TopBarView topBar;
    protected GalveraWebView webView;

    public BrowserView(Context context)
    {
        super(context);
        topBar = null;
        bottomBar = null;
        webView = null;
        progressBar = null;
        // Must come before every findViewById call below, which all read the view this sets.
        setView(inflate(R.layout.galvera_browser_layout));
        topBar = new TopBarView(context);
        topBar.setView(view.findViewById(R.id.galveraBrowserTopBar));
        bottomBar = new BrowserBottomBar(context);
        // The bottom bar wraps a child of this same layout, so its buttons are looked up inside
        // it.
        bottomBar.setView(view.findViewById(R.id.galveraBrowserBottomBar));
        webView = (GalveraWebView)view.findViewById(R.id.galveraBrowserWebView);
        progressBar = (ProgressBar)view.findViewById(R.id.galveraBrowserProgressBar);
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
