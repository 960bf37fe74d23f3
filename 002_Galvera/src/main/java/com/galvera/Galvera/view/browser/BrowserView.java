/*
 * Builds the browser screen from the galvera_browser_layout resource and exposes four parts to the
 * activity. The top bar and the navigation bar are each wrapped around their subview, and the web
 * view and progress bar are found by id. The constructor does all of this, so every field is ready
 * when it returns.
 */
package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.AuthTopBar;
import com.galvera.Galvera.view.BaseView;
import com.galvera.Galvera.view.GalveraWebView;

public final class BrowserView extends BaseView
{
    protected AuthTopBar topBar;
    protected BrowserNavigationBar bottomBar;
    protected GalveraWebView webView;
    protected ProgressBar progressBar;
    
    public BrowserView(Context context)
    {
        super(context);
        
        topBar = null;
        bottomBar = null;
        webView = null;
        progressBar = null;
        
        // The inflated layout must be installed first, because every lookup below searches
        // super.view.
        setView(inflateLayout(R.layout.galvera_browser_layout));
        
        topBar = new AuthTopBar(context);
        topBar.setView(super.view.findViewById(R.id.galveraBrowserTopBar));
        
        bottomBar = new BrowserNavigationBar(context);
        bottomBar.setView(super.view.findViewById(R.id.galveraBrowserBottomBar));
        
        webView = (GalveraWebView) super.view.findViewById(R.id.galveraBrowserWebView);
        progressBar = (ProgressBar) super.view.findViewById(R.id.galveraBrowserProgressBar);
    }
}
