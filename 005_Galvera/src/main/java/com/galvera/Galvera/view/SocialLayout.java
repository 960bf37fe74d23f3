/*
 * Inflates the social layout and links its top bar, side menu, splash screen, web view and web
 * view cover, then starts in the SPLASH_SCREEN state. setState switches which parts are visible.
 * showDialog keeps at most one SocialDialog open at a time. The ping timer schedules a PingTask
 * every five seconds; resetPing clears the pingReceived and pingMissed flags.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.DialogModel;
import com.galvera.Galvera.view.splash.SplashScreen;
import com.galvera.Galvera.view.splash.SplashState;

import java.util.Timer;

/** Galvera social layout.
 * 
 *
 */
public final class SocialLayout extends BaseLayout
{
	protected GalveraWebView webView      = null;
	protected View             webViewCover = null;
	protected SideMenu         sideMenu     = null;
	protected SocialDialog     dialog       = null;
	protected SplashScreen     splashScreen = null;
	protected TopBar           topBar       = null;

	private SocialLayoutState state = null;

	protected boolean pingReceived = false;
	protected boolean pingMissed = false;
	protected Timer pingTimer;

	public SocialLayout(Context context)
	{
		super(context);

		// The layout must be inflated and bound before the findViewById calls below can use
		// rootView.
		View view = inflate(R.layout.galvera_social_layout);
		bindView(view);

		// Initialize objects
		topBar = new TopBar(context);
		topBar.bindView(rootView.findViewById(R.id.galveraSocialLayoutTopBar));

		sideMenu = new SideMenu(context);
		sideMenu.bindView(rootView.findViewById(R.id.galveraSocialLayoutSideMenu));

		splashScreen = new SplashScreen(context);
		splashScreen.bindView(rootView.findViewById(R.id.galveraSocialLayoutSplashScreen));

		webView = (GalveraWebView) rootView.findViewById(R.id.galveraSocialLayoutWebView);
		webViewCover = rootView.findViewById(R.id.galveraSocialLayoutWebViewCover);

		// Called once every child is bound, since setState changes their visibility.
		setState(SocialLayoutState.SPLASH_SCREEN);
	}
	
	public final void setState(SocialLayoutState state) {
		// Setting the same state again does nothing, so repeating SPLASH_SCREEN does not set the
		// splash back to LOADING.
		if (this.state != state) {
			this.state = state;
			switch (this.state) {
			// Each state keeps the top bar, side menu and web view visible. The states differ only
			// in the web view cover (shown only in SIDEMENU_VISIBLE) and the splash screen (shown
			// only in SPLASH_SCREEN).
			case DEFAULT:
				topBar.rootView.setVisibility(View.VISIBLE);
				sideMenu.rootView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				webViewCover.setVisibility(View.GONE);
				splashScreen.rootView.setVisibility(View.GONE);
				break;
			case SIDEMENU_VISIBLE:
				topBar.rootView.setVisibility(View.VISIBLE);
				sideMenu.rootView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				webViewCover.setVisibility(View.VISIBLE);
				splashScreen.rootView.setVisibility(View.GONE);
				break;
			case SPLASH_SCREEN:
				topBar.rootView.setVisibility(View.VISIBLE);
				sideMenu.rootView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				webViewCover.setVisibility(View.GONE);
				splashScreen.setState(SplashState.LOADING);
				splashScreen.rootView.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	public final boolean isSideMenuVisible() {
		if (state == SocialLayoutState.SIDEMENU_VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	protected final void showDialog(DialogModel dialogModel, DialogCallback callback)
	{
		if(dialogModel == null){
			return;
		}
		// An open dialog is cancelled before a new one is made, so only the newest dialog is kept
		// in the field.
		if(dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
		if(dialogModel != null) {
			dialog = new SocialDialog(context, dialogModel);
			dialog.setCallback(callback);
			dialog.show();
		}
	}

	protected final void cancelDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}

	public final boolean isDialogShowing()
	{
		if (dialog != null && dialog.isShowing()) {
			return true;
		}

		return  false;
	}

	/**
	 * Resets the ping data.
	 */
	public final void resetPing() {
		pingReceived = false;
		pingMissed = false;
	}

	/**
	 * Starts a timer that sends a ping every five seconds to the web view.
	 */
	public final void startPingTimer() {
		// Any old timer is stopped first, so repeated starts never leave two timers running.
		stopPingTimer();
		pingTimer = new Timer();
		// Both the first delay and the period are 5000 ms, so the first ping comes 5 s after the
		// start. java.util.Timer runs the task on its own background thread.
		pingTimer.schedule(new PingTask(this), 5000, 5000);
	}

	/**
	 * Stops the ping timer from executing.
	 */
	public final void stopPingTimer() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
	}
}
