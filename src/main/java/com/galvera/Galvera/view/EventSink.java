/*
 * Hosts one SocialView controller (web view, top bar, side menu, splash screen and a cover over
 * the web view) and routes everything to it. Calls from outside load URLs, send named events into
 * the page and restyle the top bar; callbacks from the page, the splash retry button, the top bar
 * and swipe gestures come back here. The side menu opens by translating the top bar, web view and
 * cover together by up to the menu's width, either directly through setMenuOffset or, on tablets,
 * with animations. Many public methods check controller first, because destroy sets it to null;
 * showUrl is the one that rebuilds it.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AuthResultListener;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.view.splash.RetryListener;

import java.util.ArrayList;

import org.json.JSONObject;

public final class EventSink extends RelativeLayout implements AuthResultListener, RetryListener {
    /**
     * Set by initialize2 and cleared by destroy; SideMenuSwipeListener and
     * OverlayVisibilityRunnable read it directly.
     */
    protected SocialView controller = null;
    /**
     * Read by the top bar drag callbacks and by SideMenuSwipeListener; true while fullscreen or in
     * unlocked tablet landscape, when the menu must not follow a finger.
     */
    boolean disableMenuSwipe = false;
    /**
     * The exact string last passed to loadUrl, with the epkey parameter added; page load callbacks
     * are matched against it.
     */
    protected String currentUrl = null;
    /**
     * Milliseconds per pixel of slide, recomputed for every animation.
     */
    protected float slideScale = 0;
    /**
     * Overlay view inside controller.view; hidden by hideOverlayViews, shown by
     * OverlayVisibilityRunnable, and a click on it hides the overlay again.
     */
    View sideMenuView = null;

    public EventSink(Context context) {
        super(context);

        // currentUrl is still null here, so the web view is opened with null; showUrl supplies the
        // page later.
        initialize2();
    }

    public final void sendEvent(final String name, final Object attrs) {
        if (controller != null && controller.webView != null) {
            controller.webView.sendEvent(name, attrs);
        }
    }

    public final void updateState() {
        if (controller != null) {
            controller.resetLoadingState();
        }
    }

    public final void setDisableMenuSwipe(boolean disableMenuSwipe) {
        this.disableMenuSwipe = disableMenuSwipe;
    }

    /**
     * Requires a non-null URL. Adds epkey=html unless the URL already contains epkey or ep_key,
     * choosing the separator by whether a query exists: "/feed" becomes "/feed?epkey=html" and
     * "/feed?a=1" becomes "/feed?a=1&epkey=html".
     */
    public final void showUrl(String _url) {
        currentUrl = _url;
        if (!currentUrl.contains("epkey") && !currentUrl.contains("ep_key")) {
            if (!currentUrl.contains("?")) {
                currentUrl = currentUrl + "?";
            } else {
                currentUrl = currentUrl + "&";
            }

            currentUrl = currentUrl + "epkey=html";
        }

        // After destroy the controller is rebuilt; initialize2 opens currentUrl itself, and this
        // call returns without attaching the view.
        if (controller == null) {
            initialize2();
            return;
        }

        if (controller.webView != null) {
            controller.webView.loadUrl(currentUrl);
        }

        // The view is attached only once at full size, since adding a view that already has a
        // parent throws; later calls just reload and make it visible again.
        boolean isAttached = controller.view.getParent() != null;

        if (!isAttached) {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(controller.view, rp);
        }
        controller.view.setVisibility(VISIBLE);
    }

    /**
     * Fullscreen closes the menu, hides the top bar and blocks swipes; leaving it shows the bar
     * and allows swipes but does not reopen the menu.
     */
    public final void setFullscreen(final boolean fullscreen) {
        if (fullscreen) {
            hideSideMenu();
            expandTopBar();
            setDisableMenuSwipe(true);
        } else {
            collapseTopBar();
            setDisableMenuSwipe(false);
        }
    }

    public final void updateItems(final ArrayList<SideMenuItem> items) {
        if (controller != null && controller.sideMenu != null) {
            this.controller.sideMenu.updateItems(items);
        }
    }

    public final void toggleSideMenu() {
        // Ignored unless the controller's view is attached and visible.
        if (controller != null && controller.view.getParent() != null && controller.view.getVisibility() == VISIBLE) {
            if (controller.isSideMenuVisible()) {
                hideSideMenu();
            } else {
                showSideMenu();
            }
        }
    }

    public final void hideOverlayViews() {
        // Posted to the main handler so it may be called from any thread; the view changes happen
        // later.
        Config.createMainHandler().post(new Runnable() {
            public final void run() {
                if (sideMenuView != null) {
                    sideMenuView.setVisibility(GONE);
                }

                controller.topBar.hideOverlay();
            }
        });
    }

    public final void hideOverlay() {
        hideOverlayViews();

        // The page hears native_overlay_hide at once, before the posted view changes have run.
        controller.webView.sendEvent("native_overlay_hide", new JSONObject());
    }

    /**
     * Logs instead of failing when the config or any part of the controller is missing.
     */
    public final void updateTopBar(final TopBarConfig config) {
        if (config != null && controller != null && controller.topBar != null) {
            controller.topBar.setModel(config);
        } else {
            GalveraLog.info("Could not update topbar: " + config + ", " + this.controller);
        }
    }

    /**
     * Delegates to the top bar's animated hide with the given amount; showTopBarAt below is the
     * matching animated show.
     */
    public final void setTopBarOffset(final double offset) {
        if (controller != null && controller.topBar != null) {
            controller.topBar.hideAnimated(offset);
        }
    }

    public final void showTopBarAt(final double percentage) {
        if (controller != null && controller.topBar != null) {
            controller.topBar.showAnimated(percentage);
        }
    }

    /**
     * Hides the top bar, the reverse of collapseTopBar which shows it; setFullscreen uses the
     * pair.
     */
    public final void expandTopBar() {
        if (controller != null && controller.topBar != null) {
            controller.topBar.hide();
        }
    }

    public final void collapseTopBar() {
        if (controller != null && controller.topBar != null) {
            controller.topBar.show();
        }
    }

    /**
     * Shows the dialog only when the view is attached and visible; otherwise the request is
     * dropped without calling the listener.
     */
    public final void passAction(final ActionList dialogContent, final ActionSelectListener action) {
        final boolean isAttached = controller != null && controller.view.getParent() != null;
        if (isAttached && controller.view.getVisibility() == VISIBLE) {
            controller.showDialog(dialogContent, action);
        }
    }

    /**
     * Builds the controller only if none exists and wires its callbacks: page events back here,
     * swipe listeners on the web view and its cover, side menu rows and top bar actions out to the
     * page as events, and splash retries to onRetry.
     */
    private void initialize2() {
        if (controller == null) {
            controller = new SocialView(getContext());
            controller.webView.open(currentUrl, ContentType.SOCIAL);
            controller.webView.setListener(this);
            controller.webView.setOnTouchListener(createSwipeListener(controller.webView));
            controller.sideMenu.setListener(new DataSelectionListener() {
                public final void onDataSelected(JSONObject json) {
                    controller.webView.sendEvent("sidemenu_row_selected", json);
                }
            });

            controller.splashScreen.setRetryListener(this);
            // The cover runs the same swipe logic but always consumes the touch, so nothing
            // beneath it gets the event.
            final View.OnTouchListener touchListener = createSwipeListener(controller.webViewCover);
            controller.webViewCover.setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                    touchListener.onTouch(view, motionEvent);
                    return true;
                }
            });
            controller.topBar.listener = new TopBarListener() {
                // Counts onDrag calls since the last press; fewer than two at the end means the
                // press was a tap.
                private int dragCount = 0;

                public final void onDrag(float xPosition) {
                    if (disableMenuSwipe == false) {
                        setMenuOffset(xPosition);
                        dragCount++;
                    }
                }

                public final void onPressStart() {
                    dragCount = 0;
                }

                public final void onDragEnd(float nextX) {
                    if (disableMenuSwipe == false) {
                        // Snaps to the nearer state using integer half the menu width: with width
                        // 300, nextX 160 opens and 140 closes.
                        boolean bNextPage = nextX >= controller.sideMenu.view.getWidth() / 2;
                        if (bNextPage) {
                            showSideMenu();
                        } else {
                            hideSideMenu();
                        }
                    }

                    // A tap on the bar sends topbar_tap to the page while the menu is closed, and
                    // closes the menu while it is open.
                    if (dragCount < 2 && !controller.isSideMenuVisible()) {
                        controller.webView.sendEvent("topbar_tap", new JSONObject());
                    } else if (dragCount < 2 && controller.isSideMenuVisible()) {
                        hideSideMenu();
                    }
                }

                public final void onMenuTap() {
                    if (controller.isSideMenuVisible()) {
                        hideSideMenu();
                    } else {
                        showSideMenu();
                    }
                }

                public final void onCloseRequested() {
                    Galvera.hideGalvera();
                }

                public final void onActionSelected(final String actionId) {
                    // Sends {"id": actionId} as topbar_action; if the JSON cannot be built, only a
                    // warning is logged and nothing is sent.
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("id", actionId);
                    } catch (Exception exception) {
                        GalveraLog.warning("Could not create data with id: " + actionId);
                        return;
                    }

                    sendEvent("topbar_action", json);
                }

                public final void onShareRequested() {
                    hideOverlay();
                }
            };

            // Clicking the overlay hides it and tells the page.
            sideMenuView = controller.view.findViewById(R.id.galveraNativeOverlaySideMenu);
            sideMenuView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View view) {
                    hideOverlay();
                }
            });
        }
    }

    /**
     * Order matters: both detachments are posted to the main looper before the destruction, which
     * is posted 1 ms later, so the web view leaves its parent before it is destroyed. Failures
     * from UploadManager are swallowed, the splash screen stops calling back, and the null
     * controller turns later guarded calls into no-ops.
     */
    final protected void destroy() {
        if (controller != null) {
            IdGenerator.removeFromParent(controller.view);
            controller.stopTimeout();

            if (controller.webView != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                IdGenerator.removeFromParent(controller.webView);
                handler.postDelayed(new WebViewDestroyer(controller.webView), 1);
            }
            if (controller.topBar != null) {
                try {
                    UploadManager.unregister(controller.topBar);
                } catch (Exception e) {
                }
            }
            if (controller.splashScreen != null) {
                controller.splashScreen.setRetryListener(null);
            }

            controller = null;
        }
    }

    @Override
    final protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets change layout with orientation; the sharing modal and portrait checks below
        // apply on every device.
        boolean onTablet = GalveraDevice.isTablet();

        if (onTablet) {
            // In landscape the menu sits beside the content, so a visible menu's slide offset is
            // cleared.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && controller.isSideMenuVisible()) {
                setMenuOffset(0);
            }
            // For an unlocked menu in tablet landscape the layout change is posted to the main
            // handler, the top bar controls are hidden and swipes are disabled.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !SideMenuSettings.isSideMenuLocked()) {
                // Place the top bar and the web views to the right of the side menu
                Config.createMainHandler().post(new Runnable() {
                    public final void run() {
                        RelativeLayout.LayoutParams params = null;

                        params = (RelativeLayout.LayoutParams) controller.topBar.view.getLayoutParams();
                        params.addRule(RelativeLayout.RIGHT_OF, controller.sideMenu.view.getId());

                        params = (RelativeLayout.LayoutParams) controller.webView.getLayoutParams();
                        params.addRule(RelativeLayout.RIGHT_OF, controller.sideMenu.view.getId());
                        controller.webView.setLayoutParams(params);

                        params = (RelativeLayout.LayoutParams) controller.webViewCover.getLayoutParams();
                        params.addRule(RelativeLayout.RIGHT_OF, controller.sideMenu.view.getId());
                        controller.webViewCover.setLayoutParams(params);

                        controller.topBar.hideControls();
                    }
                });
                setDisableMenuSwipe(true);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !SideMenuSettings.isSideMenuLocked()) {
                Config.createMainHandler().post(new Runnable() {
                    public final void run() {
                        RelativeLayout.LayoutParams params = null;

                        params = (RelativeLayout.LayoutParams) controller.topBar.view.getLayoutParams();
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
                        controller.topBar.view.setLayoutParams(params);

                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        controller.webView.setLayoutParams(params);
                        controller.webViewCover.setLayoutParams(params);
                    }
                });
                setDisableMenuSwipe(false);
            } else if (SideMenuSettings.isSideMenuLocked()) {
                this.controller.setTopBarMode(TopBarMode.TOPBAR_STATIONARY);
            }
        }

        // The sharing modal never allows menu swipes or top bar controls, in any orientation.
        if (getContext() instanceof GalveraSharingModalActivity) {
            this.setDisableMenuSwipe(true);
            this.controller.topBar.hideControls();
        }

        // Portrait outside the modal restores the controls hidden in tablet landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !(getContext() instanceof GalveraSharingModalActivity)) {
            this.controller.topBar.showControls();
        }
    }

    @Override
    public final void onPageStarted(String title) {
    }

    @Override
    public final void onPageLoadFailed(String url) {
        GalveraLog.info("Page load failed: " + url);

        // Only reports for currentUrl count; any other URL, including the same page without the
        // added epkey parameter, is ignored.
        if (controller != null && url != null && url.equals(currentUrl)) {
            controller.onPageLoadFailed(url);
        }
    }

    @Override
    public final void onPageLoaded(String message) {
        if (controller != null && message != null && message.equals(currentUrl)) {
            controller.onPageLoadSucceeded(message);
        }
    }

    /**
     * Stops the pending timeout, returns to the splash screen and reloads the same URL.
     */
    @Override
    public final void onRetry() {
        if (controller != null) {
            controller.stopTimeout();
        }
        controller.setState(ViewState.SPLASH_SCREEN);
        controller.webView.loadUrl(currentUrl);
    }

    /**
     * Does nothing on a landscape tablet, where the menu is laid out beside the content. The work
     * is posted to run on the UI thread with the menu's current width.
     */
    public final void showSideMenu() {
        Configuration configuration = getResources().getConfiguration();

        if (GalveraDevice.isTablet() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        post(new Runnable() {
            public final void run() {
                if (!GalveraDevice.isTablet()) {
                    // Phones just translate the three views by the full menu width.
                    EventSink.this.setMenuOffset(controller.sideMenu.view.getWidth());
                } else {
                    // Tablets animate from the old position: with translation 0 and width 300,
                    // fromX is -300, and after setX moves the bar and cover to 300 the animation
                    // slides them visually from 0 to 300.
                    animateMenu(0, controller.topBar.view.getTranslationX() - controller.sideMenu.view.getWidth());

                    controller.topBar.view.setX(controller.sideMenu.view.getWidth());
                    controller.webViewCover.setX(controller.sideMenu.view.getWidth());
                }
                controller.setState(ViewState.SIDEMENU_VISIBLE);
            }
        });
    }

    public final void hideSideMenu() {
        Configuration configuration = getResources().getConfiguration();

        if (GalveraDevice.isTablet() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        post(new Runnable() {
            public final void run() {
                // Tablets animate back from the current offset unless the bar is already
                // animating; the animation starts before setMenuOffset(0) clears the translations,
                // so an offset of 300 is shown sliding from 300 to 0.
                if (GalveraDevice.isTablet() && controller.topBar.view.getAnimation() == null) {
                    animateMenu(1, controller.topBar.view.getTranslationX());
                }
                setMenuOffset(0);
                controller.setState(ViewState.DEFAULT);
            }
        });
    }

    private View.OnTouchListener createSwipeListener(final View view) {
        return new SideMenuSwipeListener(this, view);
    }

    /**
     * Offsets outside 0 to the menu width are ignored, not clamped: with width 300, 301 or -1
     * leaves the views where they are. Only translations that differ are written.
     */
    protected final void setMenuOffset(final float offset) {
        if (offset > controller.sideMenu.view.getWidth() || offset < 0) {
            return;
        }

        if (controller.topBar.view.getTranslationX() != offset) {
            controller.topBar.view.setTranslationX(offset);
        }
        if (controller.webView.getTranslationX() != offset) {
            controller.webView.setTranslationX(offset);
        }
        if (controller.webViewCover.getTranslationX() != offset) {
            controller.webViewCover.setTranslationX(offset);
        }
    }

    private Animation createSlideAnimation(float fromX, float toX) {
        return createTranslateAnimation(fromX, toX, 0, 0);
    }

    /**
     * Deltas are absolute pixels; fill-before keeps the start offset applied until the animation
     * begins.
     */
    private Animation createTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
        translateAnimation.initialize(controller.webView.getWidth(), controller.webView.getHeight(), getWidth() + 1000, getHeight() + 1000);

        // Sliding across the full side menu width takes 300 ms
        slideScale = 300.0F / (float) controller.sideMenu.view.getWidth();

        // Duration scales with distance: width 300 gives 1 ms per pixel, so a 150 px slide lasts
        // 150 ms; width 600 halves that to 75 ms.
        translateAnimation.setDuration(Math.round(Math.abs(fromX - toX) * slideScale));
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillBefore(true);
        return translateAnimation;
    }

    /**
     * Slides web view, cover and top bar from fromX back to their real positions; an offset under
     * one pixel is skipped. Direction 0 is the opening slide, where the web view instead animates
     * from its translation to the menu width.
     */
    final protected void animateMenu(final int direction, float fromX) {
        if (Math.abs(fromX - 0) < 1) {
            return;
        }

        Animation menuAnimation = createSlideAnimation(fromX, 0);

        if (direction == 0) {
            // The web view's translation is zeroed so the animation alone places it, then restored
            // to the menu width when the animation ends.
            menuAnimation = createSlideAnimation(controller.webView.getTranslationX(), controller.sideMenu.view.getWidth());
            controller.webView.setTranslationX(0);
        }

        menuAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (direction == 0) {
                    controller.webView.setTranslationX(controller.sideMenu.view.getWidth());
                }
            }
        });

        Animation coverAnimation = createSlideAnimation(fromX, 0);
        coverAnimation.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(final Animation animation) {
            }

            public final void onAnimationRepeat(final Animation animation) {
            }

            public final void onAnimationEnd(final Animation animation) {
            }
        });

        // The top bar keeps its current vertical translation at both ends, so only x moves.
        Animation topAnimation = createTranslateAnimation(fromX, 0, controller.topBar.view.getTranslationY(), controller.topBar.view.getTranslationY());
        topAnimation.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(final Animation animation) {
            }

            public final void onAnimationRepeat(final Animation animation) {
            }

            public final void onAnimationEnd(final Animation animation) {
            }
        });

        controller.webView.startAnimation(menuAnimation);
        controller.webViewCover.startAnimation(coverAnimation);
        controller.topBar.view.startAnimation(topAnimation);
    }

    /**
     * Posted after the web view is detached; clears its children, destroys it and drops the
     * reference.
     */
    private final class WebViewDestroyer implements Runnable {
        private GalveraWebView webView = null;

        public WebViewDestroyer(GalveraWebView webView) {
            this.webView = webView;
        }

        @Override
        public final void run() {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }
}
