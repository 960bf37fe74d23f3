/*
 * Builds the main screen from one inflated layout: a web view with a cover view, a top bar, a side
 * menu and a splash screen, plus an optional popup dialog. setLayoutState decides which parts are
 * visible, and setTopBarState decides whether the web view sits below the top bar or fills the
 * parent. The page callbacks post short tasks to the main looper and restart a repeating
 * java.util.Timer ping. The ping flags, the timer and firstLoad are shared between those
 * callbacks, the timer methods and the static helpers. The longer first interval only applies
 * while firstLoad is still true when the timer starts.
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
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.storage.CacheFiles;
import com.galvera.Galvera.storage.ConfigStore;
import com.galvera.Galvera.storage.DialogModel;
import com.galvera.Galvera.view.splash.SplashScreen;
import com.galvera.Galvera.view.splash.SplashScreenState;

import java.util.Timer;

public final class SocialLayout extends BaseView {

    protected GalveraWebView webView = null;
    protected View             webViewCover = null;
    protected SideMenu         sideMenu = null;
    protected PopupDialog      dialog = null;
    protected SplashScreen     splashScreen = null;
    protected TopBar           topBar = null;
    private LayoutState        layoutState = null;
    private TopBarState        topBarMode = TopBarState.TOPBAR_STATIONARY;

    /**
     * Both flags go back to false on every page start and every timer stop, so a new ping cycle
     * never sees results from an earlier one.
     */
    protected boolean          pingAcknowledged = false;
    protected boolean          pingFailed = false;
    protected Timer            pingTimer = null;
    
    /**
     * Starts true and is cleared only by onPageStarted or clearFirstLoad, so the 15 second ping
     * interval can apply at most while it is still set.
     */
    boolean firstLoad = true;

    public SocialLayout(Context context) {
        super(context);

        setContentView(inflateLayout(R.layout.galvera_social_layout));

        topBar = new TopBar(context);
        topBar.init(rootView.findViewById(R.id.galveraSocialLayoutTopBar));

        sideMenu = new SideMenu(context);
        sideMenu.init(rootView.findViewById(R.id.galveraSocialLayoutSideMenu));

        splashScreen = new SplashScreen(context);
        splashScreen.init(rootView.findViewById(R.id.galveraSocialLayoutSplashScreen));

        webView = (GalveraWebView) rootView.findViewById(R.id.galveraSocialLayoutWebView);
        webViewCover = rootView.findViewById(R.id.galveraSocialLayoutWebViewCover);

        // The splash background comes from the splashscreen-bgcolor config string and is parsed
        // with Color.parseColor.
        ViewUtils.setBackground(splashScreen.rootView, new ColorDrawable(Color.parseColor(ConfigStore.getString("splashscreen-bgcolor"))));
        setTopBarState(topBarMode);
        // A new layout therefore opens on the splash screen in its LOADING state.
        setLayoutState(LayoutState.SPLASH_SCREEN);
    }

    public final void setTopBarState(TopBarState mode) {
        topBarMode = mode;
        if (rootView != null) {
            switch (topBarMode) {
                case TOPBAR_STATIONARY:
                    RelativeLayout.LayoutParams params = null;
                    topBar.setMoving(false);
                    // With the BELOW rule, the web view and its cover start under the top bar
                    // instead of behind it.
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                             RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.BELOW, topBar.rootView.getId());
                    webView.setLayoutParams(params);
                    webViewCover.setLayoutParams(params);
                    break;

                case TOPBAR_MOVING:
                    topBar.setMoving(true);
                    // No BELOW rule here, so both views fill the parent and the moving top bar
                    // overlaps them.
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                             RelativeLayout.LayoutParams.MATCH_PARENT);
                    webView.setLayoutParams(params);
                    webViewCover.setLayoutParams(params);
                    break;
            }
        }
    }

    public final void setLayoutState(LayoutState state) {
        layoutState = state;
        // Every state keeps the top bar, side menu and web view visible; the states differ only in
        // the cover and the splash screen.
        switch(layoutState) {
            case DEFAULT:
                topBar.rootView.setVisibility(View.VISIBLE);
                sideMenu.rootView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                webViewCover.setVisibility(View.GONE);
                splashScreen.rootView.setVisibility(View.GONE);
                break;

            case SPLASH_SCREEN:
                topBar.rootView.setVisibility(View.VISIBLE);
                sideMenu.rootView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                webViewCover.setVisibility(View.GONE);
                splashScreen.setState(SplashScreenState.LOADING);
                splashScreen.rootView.setVisibility(View.VISIBLE);
                break;

            case SIDEMENU_VISIBLE:
                topBar.rootView.setVisibility(View.VISIBLE);
                sideMenu.rootView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                // The cover is shown over the web view only while the side menu is open.
                webViewCover.setVisibility(View.VISIBLE);
                splashScreen.rootView.setVisibility(View.GONE);
                break;
        }
    }

    public final boolean isSideMenuVisible() {
        // Reads the last state passed to setLayoutState, not the actual visibility of the menu.
        if (layoutState == LayoutState.SIDEMENU_VISIBLE) {
            return true;
        }
        return false;
    }

    protected final void showDialog(DialogModel data, DialogListener listener) {
        if (data != null) {
            // A dialog that is still showing is cancelled before it is replaced, so at most one of
            // these dialogs is on screen. A null model leaves the current dialog untouched.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            if (data != null) {
                dialog = new PopupDialog(context, data);
                dialog.setListener(listener);
                dialog.show();
            }
        }
    }

    protected final void hideDialog() {
        // The dialog is cancelled but the field is kept, so isDialogShowing relies on isShowing
        // rather than on a null check.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public final boolean isDialogShowing() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    public final void onPageLoadFailed(String reason) {
        GalveraLog.info("Page load failed: " + reason);
        if (splashScreen != null && reason != null) {
            // With a null reason the failure is only logged; otherwise the failed task runs on the
            // main thread after 100 ms and pinging restarts.
            new Handler(Looper.getMainLooper()).postDelayed(new PageLoadFailedTask(this), 100);
            startPingTimer();
        }
    }

    public final void onPageLoadSuccess(String url) {
        if (splashScreen != null && url != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new PageLoadSuccessTask(this), 100);
            startPingTimer();
        }
    }

    public final void onPageStarted() {
        pingAcknowledged = false;
        pingFailed = false;
        
        // firstLoad is cleared after startPingTimer runs, so this restart can use the longer
        // first-load interval.
        if (firstLoad) {
            stopPingTimer();
            startPingTimer();
            firstLoad = false;
        }
        
        new Handler(Looper.getMainLooper()).post(new PageStartedTask(this));
    }

    public final void startPingTimer() {
        stopPingTimer();
        // The first load gets a longer timeout when the prefetch directory is ready
        int interval = ((CacheFiles.isPrefetchDirReady() && firstLoad) ? 15000 : 5000);
        pingTimer = new Timer();
        // Scheduled with the same delay and period, so the first ping waits a full interval. For
        // example, a first load with the prefetch directory ready pings at 15 s, 30 s and so on;
        // any later start pings every 5 s.
        pingTimer.schedule(new PingTimerTask(this), interval, interval);
    }

    public final void stopPingTimer() {
        pingAcknowledged = false;
        pingFailed = false;
        if (pingTimer != null) {
            // A cancelled Timer cannot accept new tasks, so the field is cleared and
            // startPingTimer always creates a fresh one.
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    static boolean clearFirstLoad(SocialLayout layout) {
        layout.firstLoad = false;
        // Always returns false, whatever the previous value of firstLoad was.
        return false;
    }

    static void handlePingTimeout(SocialLayout layout) {
        // View.post runs the timeout task on the UI thread. Clearing the acknowledgement lets the
        // next ping start from an unacknowledged state.
        layout.rootView.post(new PingTimeoutTask(layout));
        layout.pingAcknowledged = false;
    }
}
