/*
 * Inflates the auth layout and exposes its top bar, GalveraWebView and progress bar to the auth
 * activities in this package. showProgress and hideProgress post visibility changes to the view's
 * message queue, so callbacks off the UI thread may call them.
 */
package com.galvera.Galvera.view.auth;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.AuthTopBar;
import com.galvera.Galvera.view.BaseView;
import com.galvera.Galvera.view.GalveraWebView;

public final class AuthView extends BaseView {
    protected AuthTopBar toolbar = null;
    protected GalveraWebView webView = null;
    protected ProgressBar progressBar = null;

    public AuthView(Context context) {
        super(context);

        setView(inflate(R.layout.galvera_auth_layout));

        this.toolbar = new AuthTopBar(context);
        this.toolbar.setView(super.view.findViewById(R.id.galveraAuthTopBar));
        this.webView = (GalveraWebView) super.view.findViewById(R.id.galveraAuthWebView);
        this.progressBar = (ProgressBar) super.view.findViewById(R.id.galveraAuthProgressBar);
    }

    public final void showProgress() {
        super.view.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * GONE removes the bar from layout, unlike INVISIBLE.
     */
    public final void hideProgress() {
        super.view.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
