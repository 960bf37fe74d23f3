/*
 * Shows a splash layout with a progress bar, status text, and close and retry buttons, and
 * switches their visibility and message among four states through setState, starting in LOADING.
 * Close calls Galvera.hideGalvera; retry is forwarded to the SplashScreenListener if one is set.
 */
package com.galvera.Galvera.view.splash;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;

public final class SplashScreenView extends BaseView implements View.OnClickListener {
    /**
     * Plain int constants used as the argument to setState.
     */
    public static final class SplashState
    {
        public static final int LOADING = 1;
        public static final int SUCCESS = 2;
        public static final int FAILED = 3;
        public static final int TIMEOUT = 4;
        private static final int[] VALUES = new int[]{LOADING, SUCCESS, FAILED, TIMEOUT};

        /**
         * Returns a copy, so callers cannot change VALUES.
         */
        public static int[] values()
        {
            return VALUES.clone();
        }
    }

    private Button closeButton = null;
    private ProgressBar progressBar = null;
    private TextView statusText = null;
    private Button retryButton = null;

    /**
     * 0 until onViewCreated sets LOADING; it stores whatever was last passed to setState, even a
     * value outside 1–4.
     */
    private int state = 0;

    public SplashScreenListener listener = null;

    public SplashScreenView(Context context)
    {
        super(context);

        // The inflated layout is handed straight to onViewCreated, so views are bound and LOADING
        // is shown before the constructor returns.
        onViewCreated(inflate(R.layout.galvera_splashscreen));
    }

    @Override
    public final void onViewCreated(View view)
    {
        super.onViewCreated(view);

        // The layout must contain all four ids; a missing button would make the click-listener
        // setup fail.
        closeButton = (Button) super.rootView.findViewById(R.id.splashScreenCloseButton);
        progressBar = (ProgressBar) super.rootView.findViewById(R.id.splashScreenProgressBar);
        statusText = (TextView) super.rootView.findViewById(R.id.splashScreenStatusText);
        retryButton = (Button) super.rootView.findViewById(R.id.splashScreenRetryButton);

        closeButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        setState(SplashState.LOADING);
    }

    /**
     * Close is visible in LOADING, FAILED and TIMEOUT and hidden on SUCCESS; retry appears only
     * after FAILED or TIMEOUT. A value outside 1–4 is stored but leaves the views unchanged.
     */
    public final void setState(int state)
    {
        this.state = state;

        switch (state) {
            case SplashState.LOADING:
                progressBar.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                setStatusText(getString(R.string.galvera_loading_text));
                break;
            case SplashState.SUCCESS:
                progressBar.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                setStatusText(getString(R.string.galvera_connection_success));
                break;
            // FAILED and TIMEOUT share one layout and differ only in the message.
            case SplashState.FAILED:
            case SplashState.TIMEOUT:
                progressBar.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);

                if (state == SplashState.FAILED) {
                    setStatusText(getString(R.string.galvera_connection_failed));
                } else {
                    setStatusText(getString(R.string.galvera_connection_timeout));
                }
                break;
        }
    }

    private void setStatusText(String text)
    {
        // Guards calls made before the views are bound.
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    @Override
    public final void onClick(View view)
    {
        // Matches the clicked view by identity; retry with no listener does nothing.
        if (view == closeButton) {
            Galvera.hideGalvera();
        } else if (view == retryButton && listener != null) {
            listener.onRetry();
        }
    }
}
