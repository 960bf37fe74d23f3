/*
 * Inflates the sign-in screen and exposes its top bar, web view and progress bar, each found by id
 * in the inflated view.
 */
package com.galvera.Galvera.view.auth;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.TopBar;

public final class AuthLayout extends BaseView {
    public AuthLayout(Context context) {
        super(context);

        // Must run first, because every lookup below searches this inflated view.
        setView(inflate(R.layout.galvera_auth_layout));

        topBar = new TopBar(context);
        topBar.setView(super.view.findViewById(R.id.galveraAuthTopBar));

        webView = (GalveraWebView)super.view.findViewById(R.id.galveraAuthWebView);

        progressBar = (ProgressBar)super.view.findViewById(R.id.galveraAuthProgressBar);
    }

    public final void showProgress() {
        // The change is posted to the view so calls from any thread, such as web view callbacks,
        // take effect on the UI thread. Show and hide take effect in the order they were posted.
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
    protected GalveraWebView webView;
    protected ProgressBar progressBar;
}
