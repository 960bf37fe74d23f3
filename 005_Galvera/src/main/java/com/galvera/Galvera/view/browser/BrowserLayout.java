package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseLayout;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBar;

/**
 * Browser layout with a top bar, bottom toolbar, web view and progress bar, all taken from the
 * inflated view.
 */
public final class BrowserLayout extends BaseLayout {
    public BrowserLayout(Context context) {
        super(context);
        
        // Inflated first, since each later lookup searches this view.
        setView(inflate(R.layout.galvera_browser_layout));

        topBar = new TopBar(context);
        topBar.setView(super.rootView.findViewById(R.id.galveraBrowserTopBar));

        toolbar = new BrowserToolbar(context);
        toolbar.setView(super.rootView.findViewById(R.id.galveraBrowserBottomBar));

        webView = (GalveraWebView)super.rootView.findViewById(R.id.galveraBrowserWebView);

        progressBar = (ProgressBar)super.rootView.findViewById(R.id.galveraBrowserProgressBar);
    }

    /**
     * Posted so page callbacks on any thread can toggle the spinner.
     */
    public final void showProgress() {
        super.rootView.post(new ShowProgressRunnable(this));
    }

    public final void hideProgress() {
        super.rootView.post(new HideProgressRunnable(this));
    }

    protected TopBar topBar;
    protected BrowserToolbar toolbar;
    protected GalveraWebView webView;
    protected ProgressBar progressBar;
}
