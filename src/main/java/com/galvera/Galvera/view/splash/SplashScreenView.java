/*
 * Splash overlay with a progress bar, status text, and close and retry buttons. setState decides
 * which of these are visible and which status string shows for loading, success, failure and ping
 * timeout. View lookup, click wiring and the initial loading state happen in the overridden
 * setView, which the constructor calls, so any later view set through it is wired the same way.
 * Close hides Galvera, and retry is forwarded to the RetryListener.
 */
package com.galvera.Galvera.view.splash;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewOverlayPanel;

public final class SplashScreenView extends ViewOverlayPanel implements View.OnClickListener {
	private Button closeButton = null;
	private ProgressBar progressBar = null;
	private TextView statusText = null;
	private Button retryButton = null;
	private SplashState state = null;
	private RetryListener retryListener = null;
	
	public SplashScreenView(Context context) {
		super(context);
		this.setView(this.inflate(R.layout.galvera_splashscreen));
	}

	@Override
	public final void setView(View view) {
		super.setView(view);
		// The layout must contain all four ids; a missing button leaves a null that fails on
		// setOnClickListener.
		this.closeButton = (Button)this.view.findViewById(R.id.splashScreenCloseButton);
		this.progressBar = (ProgressBar)this.view.findViewById(R.id.splashScreenProgressBar);
		this.statusText = (TextView)this.view.findViewById(R.id.splashScreenStatusText);
		this.retryButton = (Button)this.view.findViewById(R.id.splashScreenRetryButton);
		this.closeButton.setOnClickListener(this);
		this.retryButton.setOnClickListener(this);
		// Every newly set view starts in the loading state, with the loading text.
		this.setState(SplashState.LOADING);
	}

	public final void setRetryListener(RetryListener retryListener) {
		this.retryListener = retryListener;
	}

	public final void setState(SplashState state) {
		this.state = state;
		switch (state) {
		case LOADING:
			this.progressBar.setVisibility(View.VISIBLE);
			this.closeButton.setVisibility(View.VISIBLE);
			this.statusText.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.INVISIBLE);
			this.setStatusText(this.getString(R.string.galvera_loading_text));
			break;
		case SUCCESS:
			// On success neither progress nor close is shown, leaving only the status text.
			this.progressBar.setVisibility(View.INVISIBLE);
			this.closeButton.setVisibility(View.INVISIBLE);
			this.statusText.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.INVISIBLE);
			this.setStatusText(this.getString(R.string.galvera_connection_success));
			break;
		// Failure and ping timeout share the same visible controls and differ only in the status
		// text.
		case FAILED:
		case PING_TIMEOUT:
			this.progressBar.setVisibility(View.INVISIBLE);
			this.closeButton.setVisibility(View.VISIBLE);
			this.statusText.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.VISIBLE);
			if (state == SplashState.FAILED) {
				this.setStatusText(this.getString(R.string.galvera_connection_failed));
				return;
			}
			this.setStatusText(this.getString(R.string.galvera_connection_timeout));
			break;
		}
	}

	private void setStatusText(String text) {
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	/**
	 * Close hides Galvera whatever the state; retry does nothing until a listener is set.
	 */
	public final void onClick(View view) {
		if (view == this.closeButton) {
			Galvera.hideGalvera();
			return;
		}
		if (view == this.retryButton && this.retryListener != null) {
			this.retryListener.onRetry();
		}
	}
}
