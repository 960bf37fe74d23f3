/*
 * The main social screen. It inflates one layout, wires up the top bar, side menu, splash screen,
 * web view and web view cover from it, then sets their visibility by ViewState and their layout by
 * TopBarMode. Page load results are handled by tasks posted to the main thread 100 ms later, after
 * which a repeating 5-second Timer starts; stopTimeout cancels it. A timeout shows the splash in
 * its PING_TIMEOUT state through SplashTimeoutTask. No more than one ActionListDialog from this
 * panel shows at a time.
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
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.splash.SplashScreenView;
import com.galvera.Galvera.view.splash.SplashState;

import java.util.Timer;

public final class SocialView extends ViewOverlayPanel {
	protected GalveraWebView webView = null;
	protected View webViewCover = null;
	protected SideMenu sideMenu = null;
	
	protected ActionListDialog dialog = null;
	
	protected SplashScreenView splashScreen = null;
	protected TopBarView topBar = null;;
	
	private ViewState state = null;
	private TopBarMode topBarMode = TopBarMode.TOPBAR_STATIONARY;
	
	/**
	 * stopTimeout and resetLoadingState clear both flags, and showPingTimeout clears
	 * pendingSplash.
	 */
	protected boolean pendingSplash = false;
	protected boolean pingPending = false;
	/**
	 * Repeating timer created by startTimeout; it is null while no timeout runs.
	 */
	protected Timer timeoutTimer;
	
	public SocialView(Context context)
	{
		super(context);

		// The layout is inflated first because every sub-panel and view below is looked up inside
		// it, and the final setTopBarMode and setState calls need all of them.
		this.setView(this.inflate(R.layout.galvera_social_layout));
		
		this.topBar = new TopBarView(context);
		this.topBar.setView(this.view.findViewById(R.id.galveraSocialLayoutTopBar));
		
		this.sideMenu = new SideMenu(context);
		this.sideMenu.setView(this.view.findViewById(R.id.galveraSocialLayoutSideMenu));
		
		this.splashScreen = new SplashScreenView(context);
		this.splashScreen.setView(this.view.findViewById(R.id.galveraSocialLayoutSplashScreen));
		
		this.webView = (GalveraWebView) this.view.findViewById(R.id.galveraSocialLayoutWebView);
		this.webViewCover = this.view.findViewById(R.id.galveraSocialLayoutWebViewCover);
		
		ViewUtils.setBackgroundCompat(this.splashScreen.view, new ColorDrawable(Color.parseColor(Theme.getColor("splashscreen-bgcolor"))));
		
		this.setTopBarMode(this.topBarMode);
		this.setState(ViewState.SPLASH_SCREEN);
	}
	
	/*
	 * State setters
	 */
	
	public final void setTopBarMode(TopBarMode mode)
	{
		this.topBarMode = mode;
		
		if(this.view != null) 
		{
			RelativeLayout.LayoutParams params = null;			

			switch(this.topBarMode)
			{
				case TOPBAR_STATIONARY:
				{
					// The topbar is stuck to the top
					
					// Hide the close confirmation box
					this.topBar.setCloseConfirmEnabled(false);
					
					// Main layout has two rows: topbar and webview
					//  - topbar normal height
					//  - webview, the rest of the view

					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					
					// The web view and its cover share the same parameters, so the cover spans
					// exactly the web view's area.
					params.addRule(RelativeLayout.BELOW, this.topBar.view.getId());
					
					this.webView.setLayoutParams(params);
					this.webViewCover.setLayoutParams(params);
					break;
				}
				case TOPBAR_MOVING:
				{
					// Show the close confirmation box
					this.topBar.setCloseConfirmEnabled(true);
					
					// Main layout has one area: webview
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					
					// Without the BELOW rule, both views fill the whole parent, including the area
					// the top bar occupies.
					this.webView.setLayoutParams(params);
					this.webViewCover.setLayoutParams(params);
					break;
				}
				default:
					break;
			}
		}
	}
	
	public final void setState(ViewState state)
	{
		this.state = state;
		
		// state must be non-null. The top bar, side menu and web view stay visible in every state.
		// The cover shows only with the side menu open, and the splash shows only in
		// SPLASH_SCREEN, where it restarts in LOADING.
		switch(this.state)
		{
			case SPLASH_SCREEN:
			{
				this.topBar.view.setVisibility(View.VISIBLE);
				this.sideMenu.view.setVisibility(View.VISIBLE);
				this.webView.setVisibility(View.VISIBLE);
				this.webViewCover.setVisibility(View.GONE);
				
				this.splashScreen.setState(SplashState.LOADING);
				this.splashScreen.view.setVisibility(View.VISIBLE);
				break;
			}
			case SIDEMENU_VISIBLE:
			{
				this.topBar.view.setVisibility(View.VISIBLE);
				this.sideMenu.view.setVisibility(View.VISIBLE);
				this.webView.setVisibility(View.VISIBLE);
				this.webViewCover.setVisibility(View.VISIBLE);
				
				this.splashScreen.view.setVisibility(View.GONE);
				break;
			}
			case DEFAULT:
			{	
				this.topBar.view.setVisibility(View.VISIBLE);
				this.sideMenu.view.setVisibility(View.VISIBLE);
				this.webView.setVisibility(View.VISIBLE);
				this.webViewCover.setVisibility(View.GONE);
				
				this.splashScreen.view.setVisibility(View.GONE);
				break;
			}
			default:
				break;
		}
	}
	
	/*
	 * Getters and helpers
	 */
	
	/*
	 * The web view pauses and resumes with the activity
	 */
	
	public final void pause()
	{
		if(this.webView != null)
		{
			this.webView.onPause();
		}
	}
	
	public final void resume()
	{
		if(this.webView != null)
		{
			this.webView.onResume();
		}
	}
	
	public final boolean isSideMenuVisible()
	{
		return this.state == ViewState.SIDEMENU_VISIBLE;
	}
	
	/*
	 * Shows or hides a dialog
	 */

	protected final void showDialog(ActionList list, ActionSelectListener listener)
	{
		if(list == null)
		{
			return;
		}
		
		// An open dialog is cancelled before it is replaced; a null list returns earlier and
		// leaves any open dialog as it is.
		if(this.dialog != null && this.dialog.isShowing())
		{
			this.dialog.cancel();
		}
		
		if(list != null)
		{
			this.dialog = new ActionListDialog(this.context, list);
			this.dialog.setListener(listener);
			this.dialog.show();
		}
	}
	
	protected final void cancelDialog()
	{
		if(this.dialog != null)
		{
			this.dialog.cancel();
		}
	}
	
	public final boolean isDialogShowing()
	{
		if(this.dialog != null && this.dialog.isShowing())
		{
			return true;
		}
		
		return false;
	}
	/*
	 * Page load callbacks
	 */
	
	public final void onPageLoadFailed(String url)
	{
		GalveraLog.warning("Page load failed: " + url);
		
		// A null url is ignored. Otherwise the result task runs on the main thread after 100 ms,
		// and the timeout restarts from now.
		if(this.splashScreen != null && url != null)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new PageFailedTask(this), 100);		
			this.startTimeout();
		}
	}
	
	public final void onPageLoadSucceeded(String url)
	{
		String debugMessage = "Page load success: " + url;

		if(this.splashScreen != null && url != null)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new PageSucceededTask(this), 100);
			this.startTimeout();
		}
	}
	
	public final void resetLoadingState()
	{
		this.pendingSplash = false;
		this.pingPending = false;
		
		Handler handler = new Handler(Looper.getMainLooper());
		// The refresh task is posted without delay, and any running timeout timer keeps running.
		handler.post(new PageRefreshTask(this));
	}
	
	public final void startTimeout()
	{
		// Cancelling first keeps a single timer running. PingTask then fires every 5000 ms on the
		// Timer's own thread, first after 5000 ms.
		this.stopTimeout();
		
		this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(new PingTask(this), 5000, 5000);
	}
	
	public final void stopTimeout()
	{		
		this.pendingSplash = false;
		this.pingPending = false;
		
		if(this.timeoutTimer != null)
		{
			this.timeoutTimer.cancel();
			this.timeoutTimer = null;
		}
	}
	
	/*
	 * Shows the ping timeout splash on the view's thread
	 */
	final void showPingTimeout()
	{
		// setState changes views, so the change is posted to the view's thread; pendingSplash is
		// cleared at once, before the task runs.
		this.view.post(new SplashTimeoutTask(this));
		this.pendingSplash = false;
	}
}
