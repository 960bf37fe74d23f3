/*
 * Screen stacking a web view with its cover, a top bar, a side menu and a splash overlay, all
 * bound from one layout in the constructor. setTopBarMode places the web view below the top bar or
 * across the whole layout, and setViewState picks which layers are visible. Page load callbacks
 * post splash updates to the main looper and restart the ping timer, whose PingTask reads and
 * writes the ping flags and initialLoad from the timer thread.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.DialogInfo;
import com.galvera.Galvera.data.FeatureFlags;
import com.galvera.Galvera.data.ThemeColors;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.splash.SplashState;
import com.galvera.Galvera.view.splash.SplashView;

import java.util.Timer;

public final class SocialView extends BaseView {
	protected GalveraWebView webView;
	protected View webViewCover;
	protected SideMenuView sideMenu;
	protected PopupDialog dialog;
	protected SplashView splashScreen;
	protected TopBarView topBar;
	private ViewState viewState;
	private TopBarMode topBarMode;
	/**
	 * Set on each ping tick and cleared by stopPingTimer and onPageStarted; a tick that finds it
	 * still set raises pingMissed.
	 */
	protected boolean pingPending;
	protected boolean pingMissed;
	protected Timer pingTimer;
	/**
	 * True until the first onPageStarted or the first ping timeout; while true, startPingTimer may
	 * pick the 15000 ms period.
	 */
	boolean initialLoad;
	
	public SocialView(Context context) {
		super(context);
		this.webView = null;
		this.webViewCover = null;
		this.sideMenu = null;
		this.dialog = null;
		this.splashScreen = null;
		this.topBar = null;
		this.viewState = null;
		this.topBarMode = TopBarMode.TOPBAR_STATIONARY;
		this.pingPending = false;
		this.pingMissed = false;
		this.initialLoad = true;
		// Child views must be bound before setTopBarMode and setViewState below, which dereference
		// topBar, webView, webViewCover, sideMenu and splashScreen.
		this.bindView(this.inflate(R.layout.galvera_social_layout));
		this.topBar = new TopBarView(context);
		this.topBar.bindView(this.rootView.findViewById(R.id.galveraSocialLayoutTopBar));
		this.sideMenu = new SideMenuView(context);
		this.sideMenu.bindView(this.rootView.findViewById(R.id.galveraSocialLayoutSideMenu));
		this.splashScreen = new SplashView(context);
		this.splashScreen.bindView(this.rootView.findViewById(R.id.galveraSocialLayoutSplashScreen));
		this.webView = (GalveraWebView)this.rootView.findViewById(R.id.galveraSocialLayoutWebView);
		this.webViewCover = this.rootView.findViewById(R.id.galveraSocialLayoutWebViewCover);
		ViewUtils.setBackground(this.splashScreen.rootView, new ColorDrawable(Color.parseColor(ThemeColors.getColor("splashscreen-bgcolor"))));
		this.setTopBarMode(this.topBarMode);
		this.setViewState(ViewState.SPLASH_SCREEN);
	}

	public final void setTopBarMode(TopBarMode mode) {
		this.topBarMode = mode;
		if(this.rootView != null) {
			switch(this.topBarMode) {
				case TOPBAR_STATIONARY: {
					this.topBar.setMoving(false);
					// -1 is MATCH_PARENT and rule 3 is RelativeLayout.BELOW, so the web view and
					// its cover fill the space under the top bar; both share one params object.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
					params.addRule(3, this.topBar.rootView.getId());
					this.webView.setLayoutParams(params);
					this.webViewCover.setLayoutParams(params);
					break;
				}
				case TOPBAR_MOVING: {
					this.topBar.setMoving(true);
					// No BELOW rule here: both views fill the whole parent, starting at its top.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
					this.webView.setLayoutParams(params);
					this.webViewCover.setLayoutParams(params);
					break;
				}
			}
		}
		return;
	}
	
	public final void setViewState(ViewState state) {
		this.viewState = state;
		// 0 is View.VISIBLE and 8 is View.GONE; a null state throws NullPointerException at this
		// switch.
		switch(this.viewState) {
			case DEFAULT: {
				this.topBar.rootView.setVisibility(0);
				this.sideMenu.rootView.setVisibility(0);
				this.webView.setVisibility(0);
				this.webViewCover.setVisibility(8);
				this.splashScreen.rootView.setVisibility(8);
				break;	
			}
			case SIDEMENU_VISIBLE: {
				this.topBar.rootView.setVisibility(0);
				this.sideMenu.rootView.setVisibility(0);
				this.webView.setVisibility(0);
				this.webViewCover.setVisibility(0);
				this.splashScreen.rootView.setVisibility(8);
				break;
			}
			case SPLASH_SCREEN: {
				this.topBar.rootView.setVisibility(0);
				this.sideMenu.rootView.setVisibility(0);
				this.webView.setVisibility(0);
				this.webViewCover.setVisibility(8);
				// The splash is reset to LOADING every time this state is entered.
				this.splashScreen.setState(SplashState.LOADING);
				this.splashScreen.rootView.setVisibility(0);
				break;
			}
		}
		return;
	}
	
	public final boolean isSideMenuVisible() {
		if(this.viewState == ViewState.SIDEMENU_VISIBLE) {
			return true;
		}
		else {
			return false;
		}
	}

	protected final void showDialog(DialogInfo info, DialogCallback callback) {
		if(info != null) {
			// Only one dialog is tracked, so a showing one is cancelled before the field is
			// replaced; null info changes nothing.
			if(this.dialog != null && this.dialog.isShowing()) {
				this.dialog.cancel();
			}
			if(info != null) {
				this.dialog = new PopupDialog(this.context, info);
				this.dialog.setCallback(callback);
				this.dialog.show();
			}
		}
	}

	protected final void cancelDialog() {
		if(this.dialog != null) {
			this.dialog.cancel();
		}
	}
	
	public final boolean isDialogShowing() {
		if(this.dialog != null && this.dialog.isShowing()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public final void onPageLoadFailed(String url) {
		GalveraLog.info(new StringBuilder("Page load failed: ").append(url).toString());
		// With no splash or no URL only the log line happens; otherwise startPingTimer first stops
		// any running timer.
		if(this.splashScreen != null && url != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new PageFailedTask(this), 100L);
			this.startPingTimer();
		}
	}
	
	public final void onPageLoadSucceeded(String url) {
		new StringBuilder("Page load success: ").append(url).toString();
		if(this.splashScreen != null && url != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new PageSucceededTask(this), 100L);
			this.startPingTimer();
		}
	}

	public final void onPageStarted() {
		this.pingPending = false;
		this.pingMissed = false;
		// On the first page start the timer is restarted while initialLoad is still true, so the
		// long timeout can apply; clearing the flag afterwards keeps later starts from restarting
		// it.
		if(this.initialLoad) {
			this.stopPingTimer();
			this.startPingTimer();
			this.initialLoad = false;
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new PageRefreshTask(this));
	}
	
	public final void startPingTimer() {
		this.stopPingTimer();
		int pingTimeout = 5000;
		// The first load may get a longer timeout
		if(FeatureFlags.isLongPingEnabled() && this.initialLoad) {
			pingTimeout = 15000;
		}
		new StringBuilder("Ping timeout is now: ").append(pingTimeout).toString();
		this.pingTimer = new Timer();
		// Delay and period are equal: with 5000 ms, ticks come at 5, 10 and 15 s, and an
		// unanswered ping reaches the timeout screen on the third tick, at 15 s.
		this.pingTimer.schedule(new PingTask(this), pingTimeout, pingTimeout);
	}
	
	public final void stopPingTimer() {
		this.pingPending = false;
		this.pingMissed = false;
		if(this.pingTimer != null) {
			this.pingTimer.cancel();
			this.pingTimer = null;
		}
	}
}
