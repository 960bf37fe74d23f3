package com.galvera.Galvera.view.auth;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseLayout;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBar;

/**
 * Sign-in layout with a top bar, web view and progress bar, all taken from the inflated view.
 */
public final class AuthLayout extends BaseLayout {
    public AuthLayout(Context context) {
        super(context);

        // The layout must be inflated first, since every later lookup searches it.
        setView(inflate(R.layout.galvera_auth_layout));

        topBar = new TopBar(context);
        topBar.setView(super.rootView.findViewById(R.id.galveraAuthTopBar));

        webView = (GalveraWebView)super.rootView.findViewById(R.id.galveraAuthWebView);

        progressBar = (ProgressBar)super.rootView.findViewById(R.id.galveraAuthProgressBar);
    }

    /**
     * Posted to the root view so callers off the UI thread can toggle the spinner.
     */
    public final void showProgress() {
        super.rootView.post(new ShowProgressRunnable(this));
    }

    public final void hideProgress() {
        super.rootView.post(new HideProgressRunnable(this));
    }

    protected TopBar topBar;
    protected GalveraWebView webView;
    protected ProgressBar progressBar;
}
