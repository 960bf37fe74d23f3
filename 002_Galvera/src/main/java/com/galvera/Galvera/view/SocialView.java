/*
 * Hosts the social web page together with a top bar, a side menu, a splash screen and a cover view
 * over the web view. It switches their visibility by page state and their placement by layout
 * mode. Page load callbacks update the splash screen on the main thread and restart a repeating
 * ping timer. Each timer tick sends a ping event to the web view and advances two flags unless
 * something resets them; once both are already set at a tick, the splash is shown in its timeout
 * state. The timer thread and the page callbacks share these flags.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.DialogContent;
import com.galvera.Galvera.data.Features;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.splash.SplashScreenView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class SocialView extends BaseView {
	
	public final static class LayoutMode {
		public final static int
		LAYOUT_DEFAULT = 1,
		LAYOUT_FULL = 2;

		private final static int[] VALUES = {
			LAYOUT_DEFAULT,
			LAYOUT_FULL
		};
		private LayoutMode() {}
		public static int[] values() { return (int[])VALUES.clone(); }
	}
	
	public final static class PageState {
		public final static int
			PAGE_LOADING = 1,
			PAGE_SHOWN = 2,
			PAGE_SPLASH = 3;

		private final static int[] VALUES = {
			PAGE_LOADING,
			PAGE_SHOWN,
			PAGE_SPLASH
		};
		private PageState() {}
		public static int[] values() { return (int[])VALUES.clone(); }
	}

	protected GalveraWebView webView = null;
	protected View webViewCover = null;
	
	protected SideMenu sideMenu = null;
	protected Dialog dialog = null;
	protected SplashScreenView splashScreen = null;
	
	protected AuthTopBar topBar = null;

	//Page loading state
	private int pageState = 0;
	
	/**
	 * The mode is stored before rootView exists so the constructor can apply it once the child
	 * views are in place.
	 */
	private int layoutMode = LayoutMode.LAYOUT_DEFAULT;

	/**
	 * pageLoaded and pingPending act as a tick counter that the timer thread reads and writes.
	 * They are false/false after a reset, true/false after one tick and true/true after two, and a
	 * tick that finds both true triggers the timeout.
	 */
	protected boolean pageLoaded = false;
	protected boolean pingPending = false;
	
	protected Timer pingTimer;

	/**
	 * Stays true until the first page start or the first timeout. While it is true, startPing can
	 * choose the longer first delay.
	 */
	private boolean firstLoad = true;

	
	public SocialView(Context context) {
		super(context);
		
		// Each child is attached to a view inside this inflated layout. The layout mode and page
		// state are applied only after all children exist, since both methods read those fields.
		onViewCreated(inflate(R.layout.galvera_social_layout));
		
		//Create child views
		topBar = new AuthTopBar(context);
		topBar.onViewCreated(rootView.findViewById(R.id.galveraSocialLayoutTopBar));
		
		
		sideMenu = new SideMenu(context);
		sideMenu.onViewCreated(rootView.findViewById(R.id.galveraSocialLayoutSideMenu));
		
		splashScreen = new SplashScreenView(context);
		splashScreen.onViewCreated(rootView.findViewById(R.id.galveraSocialLayoutSplashScreen));
		
		webView = (GalveraWebView)rootView.findViewById(R.id.galveraSocialLayoutWebView);
		webViewCover = rootView.findViewById(R.id.galveraSocialLayoutWebViewCover);
		
		IdGenerator.setBackground(splashScreen.rootView, 
				new ColorDrawable(Color.parseColor(Theme.getColor("splashscreen-bgcolor"))));

		//Update layout mode
		setLayoutMode(layoutMode);
		//Set initial page state
		setPageState(PageState.PAGE_SPLASH);

	}
	
	public final void setLayoutMode(int mode) {

		layoutMode = mode;

		if (rootView == null) {
			//NOTE rootView not connected yet - only store new mode
			return;
		}

		switch (layoutMode) {
		case LayoutMode.LAYOUT_FULL:
			topBar.fullLayout = true;
			//Full-screen webview
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT);
			
			// The web view and its cover share one params object, so both fill the same area.
			webView.setLayoutParams(params);
			webViewCover.setLayoutParams(params);
			break;

		case LayoutMode.LAYOUT_DEFAULT:
			topBar.fullLayout = false;

			//Place webview below top bar
			RelativeLayout.LayoutParams newParams = 
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT);
			// The BELOW rule relies on the top bar's root view having an id. Apart from that rule,
			// the params match full mode.
			newParams.addRule(
					RelativeLayout.BELOW, topBar.rootView.getId());
			webView.setLayoutParams(newParams);
			webViewCover.setLayoutParams(newParams);
			break;
		}
	}
	
	/**
	 * Only PAGE_SHOWN makes the cover visible. In PAGE_SPLASH the splash is set to LOADING before
	 * it becomes visible. A value that matches no case is stored but changes nothing else.
	 */
	public final void setPageState(int state) {
		pageState = state;
		switch (pageState) {
		case PageState.PAGE_LOADING:
			topBar.rootView.setVisibility(View.VISIBLE);
			sideMenu.rootView.setVisibility(View.VISIBLE);

			webView.setVisibility(View.VISIBLE);
			webViewCover.setVisibility(View.GONE);
			splashScreen.rootView.setVisibility(View.GONE);
			break;
		case PageState.PAGE_SHOWN:
			topBar.rootView.setVisibility(View.VISIBLE);
			sideMenu.rootView.setVisibility(View.VISIBLE);

			webView.setVisibility(View.VISIBLE);
			webViewCover.setVisibility(View.VISIBLE);
			splashScreen.rootView.setVisibility(View.GONE);
			break;
		case PageState.PAGE_SPLASH:
			topBar.rootView.setVisibility(View.VISIBLE);
			sideMenu.rootView.setVisibility(View.VISIBLE);

			webView.setVisibility(View.VISIBLE);
			webViewCover.setVisibility(View.GONE);
			splashScreen.setState(SplashScreenView.SplashState.LOADING);
			splashScreen.rootView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Only PAGE_SHOWN counts, so the splash and loading states both return false.
	 */
	public final boolean isPageShown() {
		if (pageState == PageState.PAGE_SHOWN) {
			return true;
		}
		return false;
	}
	
	protected final void showDialog(DialogContent content, Dialog.DialogListener listener) {
		if (content == null) return;
		// Any dialog already showing is cancelled before the new one opens, so this method leaves
		// only the new dialog open.
		if (dialog != null && dialog.isShowing())
			dismissDialog();

		if (content != null) {
			dialog = new Dialog(context, content);
			dialog.listener = listener;
			dialog.show();
		}

	}

	protected final void dismissDialog() {
		if (dialog != null) dialog.cancel();
	}
	
	public final boolean isDialogShowing() {
		if (dialog != null && dialog.isShowing()) {
			return true;
		}
		return false;
	}
	/**
	 * The splash update runs 100 ms later on the main looper, so this method can be called from
	 * any thread. The ping restarts at once, and its stopPing also clears both ping flags.
	 */
	public final void onPageLoadFailed(String url) {
		GalveraLog.info("Page load failed: " + url);
		if (splashScreen == null || url == null) return;

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {

				splashScreen.setState(SplashScreenView.SplashState.FAILED);
				splashScreen.show();

			}
		}, 100);
		startPing();
	}

	public final void onPageLoaded(String url) {
		if (splashScreen == null || url == null) return;

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {

				splashScreen.setState(SplashScreenView.SplashState.SUCCESS);
				splashScreen.hide();

			}
		}, 100);
		startPing();
	}
	
	/**
	 * Clears the ping flags. On the first page start only, it restarts the timer while firstLoad
	 * is still true, so the first delay can be 15000 ms. The posted check then treats a start
	 * while the splash is visible as a load of the web view's current URL, which hides the splash
	 * in its success state.
	 */
	public final void onPageStarted() {
		pageLoaded = false;
		pingPending = false;
		if (firstLoad) {
			stopPing();
			startPing();
			firstLoad = false;
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				//NOTE Run on main thread
				if (splashScreen.rootView.getVisibility() == View.VISIBLE) {
					onPageLoaded(webView.getUrl());
				}
			}
		});
	}
	
	public final void startPing() {
		stopPing();
		// With the default 5000 ms, ticks come at 5 s, 10 s and 15 s. The first tick sends a ping
		// and sets pageLoaded, the second sends a ping and sets pingPending, and if nothing resets
		// the flags the third shows the timeout splash. With fast ping on and firstLoad true the
		// period is 15000 ms, so that timeout comes at 45 s.
		int delay = 5000;
		// If fast ping is enabled and this is first page load
		if (Features.isFastPingEnabled() && firstLoad) {
			delay = 15000;
		}
		pingTimer = new Timer();
		pingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so the view changes are posted to
				// rootView to run on the main thread. On the first timeout the timer restarts with
				// firstLoad now false, which selects the 5000 ms delay.
				if (pageLoaded && pingPending) {		
					if (firstLoad) {
						firstLoad = false;
						stopPing();
						startPing();
					}
					
					rootView.post(new Runnable() {
						@Override
						public void run() {
							//NOTE Run on main thread
							setPageState(PageState.PAGE_SPLASH);
							if (splashScreen != null) {
								splashScreen.show();
								splashScreen.setState(SplashScreenView.SplashState.TIMEOUT);
							}
						}
					});
					// After a timeout without a restart, pingPending stays set. The next tick sets
					// pageLoaded again, so the following tick times out after two ticks instead of
					// three.
					pageLoaded = false;
					return;
				}
				
				if (pageLoaded) pingPending = true;
				pageLoaded = true;
				
				if (webView != null) {
					webView.sendEvent("ping", new JSONObject());
				}
			}
		}, delay, delay);
	}
	
	/**
	 * Clears both flags so a restarted timer counts from zero. It can be called from inside the
	 * timer's own task, because Timer.cancel stops only future runs.
	 */
	public final void stopPing() {
		pageLoaded = false;
		pingPending = false;
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
	}
}
