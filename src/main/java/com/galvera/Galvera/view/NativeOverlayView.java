/*
 * Hosts a web-based screen (the controller, a SocialView) inside a RelativeLayout and wires its
 * web view, side menu, top bar and splash screen to listeners created here. Most public methods
 * forward to the controller and do nothing while it is null; loadUrl builds it on demand and
 * release tears it down. The side menu opens by shifting the top bar, web view and cover to the
 * right, either directly from drags or through posted runnables and animations. On large screens
 * in landscape the menu is laid out beside the content instead and swiping is turned off. Page
 * load callbacks only count when their URL equals the last one loaded.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AuthResultListener;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.splash.RetryListener;

import java.util.ArrayList;

import org.json.JSONObject;

public final class NativeOverlayView extends RelativeLayout implements AuthResultListener, RetryListener {

	/**
	 * Read directly by this package's runnables and listeners; null until initController runs and
	 * again after release().
	 */
	protected SocialView controller = null;

	/**
	 * When true, drags on the top bar and the content no longer move the side menu; set by
	 * setFullscreen, setDisableMenuSwipe and the configuration handler.
	 */
	boolean        menuSwipeDisabled = false;
	/**
	 * Last URL given to loadUrl with epkey added; the page callbacks and onRetry use it.
	 */
	protected String url             = null;
	/**
	 * Milliseconds of slide per pixel, recomputed for each animation so that sliding one full menu
	 * width takes 300 ms.
	 */
	protected float  animationScale  = 0f;
	/**
	 * Found in the controller's view by initController; null before that.
	 */
	View sideMenuButton = null;

	public NativeOverlayView(Context context) {
		super(context);
		// The controller is built here, so its web view is first opened while url is still null.
		initController();
	}

	/* PUBLIC METHODS */

	public final void sendMessage(String event, Object data) {
		// Events are dropped without notice when there is no controller or web view.
		if (controller != null && controller.webView != null) {
			controller.webView.sendEvent(event, data);
		}
	}

	public final void closeController() {
		if (controller != null) {
			// Only resets the loading state; the controller itself is kept.
			controller.resetLoadingState();
		}
	}

	public final void setDisableMenuSwipe(boolean disable) {
		menuSwipeDisabled = disable;
	}

	public final boolean isMenuSwipeDisabled() {
		return menuSwipeDisabled;
	}

	public final void loadUrl(String url) {
		if (controller == null) {
			// Rebuilds the controller after release() has cleared it.
			initController();
		}
		if (controller != null) {
			this.url = url;
			// Adds epkey=html unless either spelling is already in the URL: "a/b" becomes
			// "a/b?epkey=html" and "a/b?x=1" becomes "a/b?x=1&epkey=html".
			if (!this.url.contains("epkey") && !this.url.contains("ep_key")) {
				if (!this.url.contains("?")) {
					this.url += "?";
				} else {
					this.url += "&";
				}
				this.url += "epkey=html";
			}
			if (controller != null && controller.webView != null) {
				controller.webView.loadUrl(this.url);
			}

			// Added once and filling this layout; later calls reuse the attached view.
			if (controller.getView().getParent() == null) {
				addView(controller.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			// Made visible on every load, because toggleSideMenu and showPage do nothing while it
			// is hidden.
			controller.getView().setVisibility(View.VISIBLE);
		}
	}

	public final void setFullscreen(boolean isFullscreen) {
		if (isFullscreen) {
			// Entering full screen closes the menu, shows the top bar and locks swiping; leaving
			// it hides the top bar and unlocks swiping.
			hideSideMenu();
			showTopBar();
			menuSwipeDisabled = true;
		} else {
			hideTopBar();
			menuSwipeDisabled = false;
		}
	}

	public final void setSideMenuRows(ArrayList rows) {
		if (controller == null || controller.sideMenu == null) {
			return;
		}
		controller.sideMenu.updateItems(rows);
	}

	public final void toggleSideMenu() {
		// Ignored unless the controller's view is attached and visible.
		if (controller == null || controller.getView().getParent() == null || controller.getView().getVisibility() != View.VISIBLE) {
			return;
		}

		if (controller.isSideMenuVisible()) {
			hideSideMenu();
		} else {
			showSideMenu();
		}
	}

	public final void showSideMenuButton() {
		// Deferred through Config.createMainHandler(); the runnable also shows the top bar's
		// overlay.
		Config.createMainHandler().post(new ShowSideMenuButtonRunnable(this));
	}

	public final void hideSideMenuButton() {
		Config.createMainHandler().post(new HideSideMenuButtonRunnable(this));
	}

	public final void hideOverlay() {
		hideSideMenuButton();
		// The page is told through a native_overlay_hide event with an empty payload; the share
		// request and the side menu button click also end up here.
		controller.webView.sendEvent("native_overlay_hide", new JSONObject());
	}

	public final void setTopBarConfig(TopBarConfig config) {
		if (config != null && controller != null && controller.topBar != null) {
			controller.topBar.setModel(config);
		} else {
			GalveraLog.info("Could not update topbar: " + config + ", " + controller);
		}
	}

	public final void setTopBarProgress(double progress) {
		if (controller != null && controller.topBar != null) {
			// The value is passed unchanged to the top bar's hideAnimated; setTopBarHeight below
			// does the same with showAnimated.
			controller.topBar.hideAnimated(progress);
		}
	}

	public final void setTopBarHeight(double height) {
		if (controller != null && controller.topBar != null) {
			controller.topBar.showAnimated(height);
		}
	}

	public final void showTopBar() {
		if (controller != null && controller.topBar != null) {
			controller.topBar.show();
		}
	}

	public final void hideTopBar() {
		if (controller != null && controller.topBar != null) {
			controller.topBar.hide();
		}
	}

	public final void showPage(ActionList actions, ActionSelectListener listener) {
		// The dialog is only shown while the controller's view is attached and visible; otherwise
		// the request is dropped.
		if (controller != null && controller.getView().getParent() != null && controller.getView().getVisibility() == View.VISIBLE) {
			controller.showDialog(actions, listener);
		}
	}

	/* PRIVATE METHODS */

	private void initController() {
		// Runs once per controller: it builds the controller, opens its web view with the current
		// url, and attaches the touch, selection, retry, top bar and click listeners.
		if (controller == null) {
			controller = new SocialView(getContext());
			controller.webView.setListener(this);
			controller.webView.open(url, ContentType.SOCIAL);

			// The web view and its cover each get their own SideMenuTouchListener, so each keeps
			// its own drag state.
			controller.webView.setOnTouchListener(createTouchListener(controller.webView));
			controller.sideMenu.setListener(new SideMenuSelectionListener(this));
			controller.splashScreen.setRetryListener((RetryListener) this);

			final View.OnTouchListener listener = createTouchListener(controller.webViewCover);
			// On the cover the drag listener still sees every event, but the wrapper reports each
			// touch as consumed.
			controller.webViewCover.setOnTouchListener(new ChainedTouchListener(this, listener));

			controller.topBar.setListener(new TopBarEventHandler(this));

			// The layout must contain this id, because the next line calls setOnClickListener on
			// the result.
			sideMenuButton = controller.getView().findViewById(R.id.galveraNativeOverlaySideMenu);
			sideMenuButton.setOnClickListener(new SideMenuClickListener(this));
		}
		// Applies the layout for the current orientation straight away, even when the controller
		// already existed.
		onConfigurationChanged(getResources().getConfiguration());
	}

	protected final void release() {
		// Detaches the view, stops the timeout, schedules the web view's destruction, unregisters
		// uploads and clears the retry listener, then drops the controller so that loadUrl
		// rebuilds it.
		if (controller != null) {
			ViewUtils.removeViewSafely(controller.getView());
			controller.stopTimeout();

			if (controller.webView != null) {
				Handler mainThreadHandler = new Handler(Looper.getMainLooper());
				ViewUtils.removeViewSafely(controller.webView);
				// Posted after the removal queued by removeViewSafely, so the web view leaves its
				// parent before it is destroyed; the runnable keeps its own reference because
				// controller is set to null below.
				mainThreadHandler.postDelayed(new DestroyWebViewRunnable(this, controller.webView), 1);
			}

			if (controller.topBar != null) {
				try {
					// Failures here are swallowed so that the rest of the teardown still runs.
					controller.topBar.unregisterUploads();
				} catch (Exception e) {
					//Ignore
				}
			}

			if (controller.splashScreen != null) {
				controller.splashScreen.setRetryListener((RetryListener) null);
			}

			controller = null;
		}
	}

	/* LIFECYCLE METHODS  */

	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Large screens only: in landscape the menu becomes a fixed column beside the content
		// unless SideMenuSettings locks it, while portrait or a locked menu restores the
		// full-width layout.
		if (DeviceUtils.isLargeScreen()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && controller.isSideMenuVisible()) {
				// Clears any translation so the content is not shifted again once it is laid out
				// to the right of the menu.
				setSideMenuOffset(0);
			}
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !SideMenuSettings.isSideMenuLocked()) {
				Config.createMainHandler().post(new OpenSideMenuLayoutRunnable(this));
				// Swiping stays off while the menu is always shown.
				menuSwipeDisabled = true;
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || SideMenuSettings.isSideMenuLocked()) {
				Config.createMainHandler().post(new ResetLayoutRunnable(this));
				menuSwipeDisabled = false;
			}
		}
		// In the sharing modal, swiping is off and the top bar controls are hidden in every
		// orientation.
		if ((getContext() instanceof GalveraSharingModalActivity)) {
			menuSwipeDisabled = true;
			controller.topBar.hideControls();
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !(getContext() instanceof GalveraSharingModalActivity)) {
			// Portrait outside the modal brings the controls back, undoing hideControls from
			// OpenSideMenuLayoutRunnable.
			controller.topBar.showControls();
		}
	}

	/* LISTENERS */

	@Override
	public final void onPageStarted(String url) {
		// Ignore, not used
	}

	@Override
	public final void onPageLoadFailed(String url) {
		GalveraLog.info("Page load failed: " + url);
		// Only the URL last built by loadUrl counts, including the epkey it added; failures for
		// other URLs are only logged.
		if (controller != null && url != null && url.equals(this.url)) {
			controller.onPageLoadFailed(url);
		}
	}

	@Override
	public final void onPageLoaded(String url) {
		// Loads of other URLs do not change the controller's state.
		if (controller != null && url != null && url.equals(this.url)) {
			controller.onPageLoadSucceeded(url);
		}
	}

	/* RetryListener  */

	@Override
	public final void onRetry() {
		if (controller != null) {
			controller.stopTimeout();
		}
		// Goes back to the splash screen and reloads the same URL.
		controller.setState(ViewState.SPLASH_SCREEN);
		controller.webView.loadUrl(url);
	}

	/* SIDE MENU */

	public final void showSideMenu() {
		final Configuration configuration = getResources().getConfiguration();
		// On a large screen in landscape the menu is already laid out beside the content, so
		// nothing slides.
		if (DeviceUtils.isLargeScreen() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		// post queues the runnable on this view's UI thread instead of running it now.
		post(new ShowSideMenuRunnable(this));
	}

	public final void hideSideMenu() {
		final Configuration configuration = getResources().getConfiguration();
		// Same large-landscape exception as showSideMenu.
		if (DeviceUtils.isLargeScreen() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		post(new ResetSideMenuRunnable(this));
	}

	private OnTouchListener createTouchListener(final View view) {
		return new SideMenuTouchListener(this, view);
	}

	protected final void setSideMenuOffset(float offset) {
		// Offsets outside 0 to the menu width are ignored, not clamped: with a 300 px menu, 320
		// does nothing and 150 moves all three views 150 px right. Each view is only changed when
		// its translation differs.
		if (offset <= controller.sideMenu.getView().getWidth() && offset >= 0) {
			if (controller.topBar.getView().getTranslationX() != offset) {
				controller.topBar.getView().setTranslationX(offset);
			}
			if (controller.webView.getTranslationX() != offset) {
				controller.webView.setTranslationX(offset);
			}
			if (controller.webViewCover.getTranslationX() != offset) {
				controller.webViewCover.setTranslationX(offset);
			}
		}
	}

	/* ANIMATION */

	private Animation createSlideAnimation(final float startOffset, final float endOffset) {
		return createTranslateAnimation(startOffset, endOffset, 0, 0);
	}

	private Animation createTranslateAnimation(final float xFrom, final float xTo, final float yFrom, final float yTo) {
		final TranslateAnimation slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, xFrom, Animation.ABSOLUTE, xTo, Animation.ABSOLUTE, yFrom, Animation.ABSOLUTE, yTo);
		// The parent size passed here is this layout plus 1000 px, but ABSOLUTE values do not
		// depend on these sizes.
		slideAnimation.initialize(controller.webView.getWidth(), controller.webView.getHeight(), getWidth() + 1000, getHeight() + 1000);
		// Spreads 300 ms over the menu width: with a 600 px menu the scale is 0.5, so a 200 px
		// slide lasts 100 ms.
		animationScale = 300f / controller.sideMenu.getView().getWidth();
		slideAnimation.setDuration(Math.round(Math.abs(xFrom - xTo) * animationScale));
		slideAnimation.setFillEnabled(true);
		// The start offset applies even before the animation begins; fill-after stays unset, so
		// the views show their real translation when it ends.
		slideAnimation.setFillBefore(true);
		return slideAnimation;
	}

	protected final void animateSideMenu(final int destination, float startOffset) {
		// A start within 1 px of zero counts as already in place, and nothing is animated.
		if (Math.abs(startOffset - 0) < 1) {
			return;
		}

		Animation slideAnimation = createSlideAnimation(startOffset, 0);

		// Destination 0 comes from ShowSideMenuRunnable and 1 from ResetSideMenuRunnable; for 0
		// the web view slides from its current translation to the menu width, and its real
		// translation is reset to 0.
		if (destination == 0) {
			slideAnimation = createSlideAnimation(controller.webView.getTranslationX(), controller.sideMenu.getView().getWidth());
			controller.webView.setTranslationX(0);

		}

		slideAnimation.setAnimationListener(new SideMenuAnimationListener(this, destination));
		// The cover and the top bar slide from startOffset to 0, and the top bar keeps its
		// vertical translation; ShowSideMenuRunnable passes 0 - 300 = -300 for a 300 px menu.
		final Animation alphaAnimation = createSlideAnimation(startOffset, 0);
		alphaAnimation.setAnimationListener(new SideMenuCoverAnimationListener(this));

		final Animation topDisplace = createTranslateAnimation(startOffset, 0, controller.topBar.getView().getTranslationY(), controller.topBar.getView().getTranslationY());
		topDisplace.setAnimationListener(new TopBarAnimationListener(this));

		controller.webView.startAnimation(slideAnimation);
		controller.webViewCover.startAnimation(alphaAnimation);
		controller.topBar.getView().startAnimation(topDisplace);
	}
}
