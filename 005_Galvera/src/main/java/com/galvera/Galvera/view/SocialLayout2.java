/*
 * Hosts the social screen. It builds one SocialLayout holding a web view, a cover, a top bar, a
 * side menu and a splash screen, wires their listeners back to this view, and loads pages into the
 * web view. Page load results arrive here as the web view's CommunicationListener; only results
 * for the current pageUrl post PageLoadFailedTask or PageLoadSucceededTask and stop or start the
 * ping timer. The side menu slides by translating the top bar, web view and cover together, either
 * directly through setSideMenuOffset or through animateSideMenu, while on large landscape screens
 * the menu is pinned beside the content. release tears the views down and clears content; the
 * null-checked methods then do nothing until loadPage rebuilds the views.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.CommunicationListener;
import com.galvera.Galvera.model.DialogModel;
import com.galvera.Galvera.model.TopBarModel;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.PackageUtils;
import com.galvera.Galvera.view.splash.SplashScreenListener;

import java.util.ArrayList;

/**
 * <p>
 * This class is used for handling social layout.
 * </p>
 * 
 */
public final class SocialLayout2 extends RelativeLayout implements CommunicationListener, SplashScreenListener {

	/**
	 * Cached content and ui elements. Only present if view is initialized.
	 */
	protected SocialLayout	        content			        = null;
	/**
	 * Read through isMenuSwipeDisabled. It is set true by fullscreen, by the large-screen
	 * landscape layout and inside GalveraSharingModalActivity, and false again when leaving
	 * fullscreen or applying the portrait layout.
	 */
	boolean                         menuSwipeDisabled       = false;
	/**
	 * URL last passed to loadPage. Load callbacks act only on this URL, and showSplashScreen
	 * reloads it; it is still null while the constructor's initViews runs.
	 */
	protected String				pageUrl			        = null;

	/**
	 * Milliseconds of slide per pixel, recomputed by every createSlideAnimation call from the
	 * current side menu width.
	 */
	protected float 				slideDurationFactor     =  0.0f;

	public SocialLayout2(final Context context) {
		super(context);
		// Views are built eagerly, so setters called before loadPage already find content present.
		initViews();
	}

	@Override
	public void postEvent(String fnName, Object n) {
		// Events are dropped while content is released or has no web view.
		if(content != null && content.webView != null) {
		    content.webView.sendEvent(fnName, n);
		}
	}

	public void hideSideMenu() {
        // Only the content's resetPing is called here; the CloseSideMenuTask used by closeSideMenu
        // is not posted.
        if(content != null) {
            content.resetPing();
        }
	}

	public void setDisableMenuSwipe(boolean disable) {
		menuSwipeDisabled = disable;
	}

	public boolean isMenuSwipeDisabled() {
		return menuSwipeDisabled;
	}

	public void loadPage(final String url) {
		if(content == null) {
			// if views have not been initialized, do it here
			initViews();
		}
		if(content != null) {
			// The URL is stored only after initViews, so a web view rebuilt after release is set
			// up with the previous URL. It must be stored before loadUrl so that the success or
			// failure callback for this URL matches it.
			pageUrl = url;
	        if(content != null && content.webView != null) {
	            content.webView.loadUrl(pageUrl);
	        }
			
			// if view has not been attached, do it here
			if(content.getView().getParent() == null) {
				addView(content.getView(),	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ));
			}

			content.getView().setVisibility(View.VISIBLE);
		}
	}

	public void setFullscreen(boolean isFullscreen) {
		if(isFullscreen) {
			closeSideMenu();
			if(content != null) {
				content.topBar.hide();
			}
			menuSwipeDisabled = true;
		} else {
			if(content != null) {
				content.topBar.show();
			}
			// Leaving fullscreen clears the flag even in large-screen landscape, where
			// onConfigurationChanged had set it, until the next configuration change sets it
			// again.
			menuSwipeDisabled = false;
		}
	}

	public void setMenuItems(ArrayList items) {
	    if(content != null && content.sideMenu != null) {
	        content.sideMenu.setItems(items);
	    }
	}

	public void toggleSideMenu() {
		// Toggling needs the content attached and visible, which loadPage ensures; before that, or
		// after release, nothing happens.
		if(content != null && content.getView().getParent() != null && content.getView().getVisibility() == View.VISIBLE) {
			if(content.isSideMenuVisible()) {
				closeSideMenu();
			} else {
				openSideMenu();
			}
		}
	}

	public void updateTopBar(TopBarModel model) {
		if(model != null && content != null && content.topBar != null) {
			content.topBar.updateModel(model);
		} else {
	        // Logs both values so that a null model can be told apart from released views.
	        GalveraLog.info(new StringBuilder("Could not update topbar: ").append(model).append(", ").append(content).toString());
		}
	}

	public void updateSocialState(final DialogModel model, final DialogCallback callback) {
		// Dialogs are dropped, not queued, while the content is detached, hidden or released.
		if(content != null && content.getView().getParent() != null && content.getView().getVisibility() == View.VISIBLE) {
			content.showDialog(model, callback);
		}
	}

	/**
	 * <p>Builds the views if they have not been built yet.</p>
	 */
	private void initViews() {
		// don't re-init views if already initialized
		if(content == null) {
			content = new SocialLayout(getContext());
			// This view is the web view's listener, so page load results come back to
			// onPageLoadFailed and onPageLoadSucceeded.
			content.webView.setListener(this);
			content.webView.setup(pageUrl, WebViewMode.SOCIAL);
			content.webView.setOnTouchListener(createTouchListener(content.webView));
			content.sideMenu.setRowListener(new SideMenuRowListener(this));

			content.splashScreen.setListener((SplashScreenListener) this);
			View.OnTouchListener listener = createTouchListener(content.webViewCover);
			// Touches on the web view cover go through SwipeTouchListener2, which wraps a
			// TouchListener for that cover.
			content.webViewCover.setOnTouchListener(new SwipeTouchListener2(this, listener));
			
			// setup top bar
			content.topBar.setSideMenuListener(new TopBarListener(this));
		}

		// Runs even when the views already exist, reapplying the orientation-dependent layout
		// rules for the current configuration.
		onConfigurationChanged(getResources().getConfiguration());
	}

	protected final void release() {
	    if(content != null) {
	        ViewUtils.removeFromParent(content.getView());
	        content.stopPingTimer();
            if(content.webView != null) {
                // The web view is detached right away, but WebViewRemoveTask receives it from a
                // main-looper post 1 ms later, after this call has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                ViewUtils.removeFromParent(content.webView);
                handler.postDelayed(new WebViewRemoveTask(this, content.webView), 1L);
            }
	        if(content.topBar != null) {
	            try {
	                // TopBar registers with UploadManager in its constructor; unregistering keeps
	                // upload callbacks from reaching a discarded bar, and a failure here does not
	                // stop the rest of the teardown.
	                content.topBar.unregisterUploadListener();
	            } catch(Exception e) {
	                // could not unregister listener
	            }
	        }
	        if(content.splashScreen != null) {
                content.splashScreen.setListener((SplashScreenListener)null);
	        }
	        // With content null, the null-checked methods do nothing and loadPage builds new
	        // views.
	        content = null;
	    }
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if(PackageUtils.isLargeScreen()) {
		    // In this layout the content sits beside the menu rather than being translated, so any
		    // slide offset is reset to 0.
		    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && content.isSideMenuVisible()) {
	            setSideMenuOffset(0.0f);
	        }
		    // Large-screen landscape outside embedded mode pins the menu: the top bar, web view
		    // and cover are laid out to its right, swiping is disabled and the menu button is
		    // hidden.
		    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !GameLauncher.isEmbedded()) {
	            ((RelativeLayout.LayoutParams)content.topBar.getView().getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.galveraSocialLayoutSideMenu);
	            ((RelativeLayout.LayoutParams)content.webView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.galveraSocialLayoutSideMenu);
	            ((RelativeLayout.LayoutParams)content.webViewCover.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.galveraSocialLayoutSideMenu);
	            menuSwipeDisabled = true;
	            content.topBar.hideMenuButton();
	        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || GameLauncher.isEmbedded()) {
	            // Fresh LayoutParams replace the landscape ones, which drops their RIGHT_OF rule;
	            // the web view and cover go below the top bar.
	            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            layoutParams.addRule(RelativeLayout.BELOW, R.id.galveraSocialLayoutTopBar);
	            content.webView.setLayoutParams(layoutParams);
	            
	            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            layoutParams.addRule(RelativeLayout.BELOW, R.id.galveraSocialLayoutTopBar);
	            content.webViewCover.setLayoutParams(layoutParams);
	            
	            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            content.topBar.getView().setLayoutParams(layoutParams);
	            setDisableMenuSwipe(false);
	        }
        }
        
        // Checked after the large-screen block, so inside the sharing modal swipe ends disabled
        // and the menu button hidden, even when the portrait branch re-enabled swipe.
        if(getContext() instanceof GalveraSharingModalActivity) {
        	setDisableMenuSwipe(true);
        	content.topBar.hideMenuButton();
        }
        
        // Portrait shows the menu button on any screen size, except inside the sharing modal.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(!(getContext() instanceof GalveraSharingModalActivity)) {
            	content.topBar.showMenuButton();
            }
        }
	}
	
	@Override
	public void onPageStarted(String url) {
	}
	
    @Override
    public void onPageLoadFailed(String url) {
        GalveraLog.info(new StringBuilder("Page load failed: ").append(url).toString());
        // Only a failure of the current pageUrl posts the failure task and stops the ping timer;
        // other URLs are only logged.
        if(content.splashScreen != null && url != null && url.equals(pageUrl)) {
            new Handler(Looper.getMainLooper()).post(new PageLoadFailedTask(this));
            content.stopPingTimer();
        }
    }

	@Override
	public void onPageLoadSucceeded(String url) {
		new StringBuilder("Page load success: ").append(url).toString();
		// Success for the current pageUrl posts the success task and starts the ping timer, which
		// the failure path and release stop.
		if(content.splashScreen != null && url != null && url.equals(pageUrl)) {
            new Handler(Looper.getMainLooper()).post(new PageLoadSucceededTask(this) );
            content.startPingTimer();
		}
	}
	
	public void showSplashScreen() {
	    // The splash state is set before pageUrl is reloaded, so the reload's success or failure
	    // callback then posts the matching task.
	    content.setState(SocialLayoutState.SPLASH_SCREEN);
	    content.webView.loadUrl(pageUrl);
	}

	public void openSideMenu() {
		// the side menu does not slide in this landscape layout
		final Configuration configuration = getResources().getConfiguration();
		if(PackageUtils.isLargeScreen() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		// View.post runs the task on the UI thread, so callers on other threads can use this.
		post(new OpenSideMenuTask(this));
	}

	public void closeSideMenu() {
		// the side menu does not slide in this landscape layout
		final Configuration configuration = getResources().getConfiguration();
		if(PackageUtils.isLargeScreen() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		post(new CloseSideMenuTask(this));
	}

	private View.OnTouchListener createTouchListener(final View wrapped) {
		return new TouchListener(this, wrapped);
	}

	protected final void setSideMenuOffset(float offset) {
		// Out-of-range offsets are ignored, not clamped. With a 300 px menu, 320 or -5 changes
		// nothing, while 150 moves all three views by 150 px.
		if(offset > content.sideMenu.getView().getWidth() || offset < 0) {
			// check range
			return;
		}
		
		// translate
		if(content.topBar.getView().getTranslationX() != offset) {
			content.topBar.getView().setTranslationX(offset);
		}
		if(content.webView.getTranslationX() != offset) {
			content.webView.setTranslationX(offset);
		}
		if(content.webViewCover.getTranslationX() != offset) {
			content.webViewCover.setTranslationX(offset);
		}
	}
	
	private Animation createSlideAnimation(float from, float to) {
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, from, Animation.ABSOLUTE, to, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		anim.initialize(content.webView.getWidth(), content.webView.getHeight(), getWidth() + 1000, getHeight() + 1000);

		// A full menu width takes 300 ms. With a 600 px menu the factor is 0.5, so a 600 px slide
		// takes 300 ms and a 150 px slide takes 75 ms.
		slideDurationFactor = 300.0f / content.sideMenu.getView().getWidth();
		
		// duration scales with the distance to slide
		final int duration = Math.round(Math.abs(from - to) * slideDurationFactor);
		anim.setDuration(duration);
		anim.setFillEnabled(true);
		// Fill-before applies the start position before the animation begins, so the views do not
		// jump to their resting place first.
		anim.setFillBefore(true);
		return anim;
	}
	
	protected final void animateSideMenu(final int state, final float currentOffset) {
		// Offsets within 1 px of 0 are skipped: 0.6 returns at once, while 1.0 animates.
		if( Math.abs(currentOffset - 0) < 1) {
			// don't animate if offset is within 1px
			return;
		}
		// By default the web view slides from currentOffset back to 0, like the cover and the top
		// bar.
		Animation srcAnim = createSlideAnimation(currentOffset, 0);
		if(state == 0) {
			// For state 0 the web view instead slides from its own translation to the full menu
			// width. Its translation is zeroed so that the animation's offset is not added on top
			// of it.
			srcAnim = createSlideAnimation(content.webView.getTranslationX(), content.sideMenu.getView().getWidth());
			content.webView.setTranslationX(0);
		}
		// listen to the end of the slide
		srcAnim.setAnimationListener(new SideMenuAnimationListener(this, state));

		// create sync animations for viewcover and topbar
		Animation viewCoverAnim = createSlideAnimation(currentOffset, 0);
		// Only the web view animation carries state, to SideMenuAnimationListener; the cover and
		// the top bar get their own listeners.
		viewCoverAnim.setAnimationListener(new WebViewCoverAnimationListener(this));

		Animation topBarAnim = createSlideAnimation(currentOffset, 0);
		topBarAnim.setAnimationListener(new TopBarAnimationListener(this));
		
		// All three animations start together, so the views stay aligned while sliding.
		content.webView.startAnimation(srcAnim);
		content.webViewCover.startAnimation(viewCoverAnim);
		content.topBar.getView().startAnimation(topBarAnim);
	}
}
