/*
 * Hosts an in-app browser. It builds a layout with a top bar, a web view, a progress bar and an
 * optional bottom toolbar, then loads the intent's url extra. The web view client, the ext_window
 * JavaScript interface, the close button and the toolbar all call back into this activity. Toolbar
 * actions are replayed on the UI thread, and the back key first asks the page's goBack() script.
 * Closing reports the intent's id and the web view's final URL.
 */
package com.galvera.Galvera.view.browser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.CommunicationListener;
import com.galvera.Galvera.communication.upload.UploadSessionRegistry;
import com.galvera.Galvera.model.TopBarConfig;
import com.galvera.Galvera.model.TopBarTitleStyle;
import com.galvera.Galvera.settings.GalveraSettings;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.SocialDialog;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.WebViewMode;

public class GalveraBrowserActivity extends GalveraBaseActivity implements CommunicationListener, ToolbarActionListener {
	private RelativeLayout rootLayout = null;
	/**
	 * Created once in onCreate and cleared in onDestroy. BrowserWebViewClient reaches the progress
	 * bar, web view and toolbar through this field.
	 */
	protected BrowserLayout browserLayout = null;
	/**
	 * Read from the show_toolbar extra, which defaults to true. When it is false, the bottom bar
	 * is hidden after layout.
	 */
	private boolean showToolbar = true;
	/**
	 * Holds the top bar settings. updateTitle changes the title here and reapplies the whole
	 * config.
	 */
	private TopBarConfig pageInfo = null;
	
	SocialDialog optionsDialog = null;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        rootLayout = new RelativeLayout(this);
        ViewUtils.setBackground(rootLayout, new ColorDrawable(Color.TRANSPARENT));
        
        int flags = getIntent().getIntExtra("flags", 0);
        
        // The theme change and the missing title bar apply only when bit 0x20 of the flags extra
        // is set and settings are not ready. Both must happen before addContentView, because
        // Android rejects window features requested after content is added.
        if((flags & 0x20) == 32 && !GalveraSettings.isGalveraReady()) {
            setTheme(16973835);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        addContentView(rootLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Because of this guard, the layout is built only the first time onCreate runs on this
        // instance.
        if (browserLayout == null) {
        	if(pageInfo == null)
        		pageInfo = new TopBarConfig(null);	
        	
        	pageInfo.titleStyle = TopBarTitleStyle.LABEL;
        	pageInfo.title = "Galvera";
        	pageInfo.showCloseButton = true;
        	pageInfo.showBackButton = false;
        	pageInfo.closeButtonAction = "close";
        	pageInfo.closeButtonText = getIntent().getStringExtra("closeButtonText");
        	pageInfo.showTitle = true;
        	
            browserLayout = new BrowserLayout(this);
            browserLayout.topBar.setConfig(pageInfo);
            browserLayout.topBar.update();

            
            showToolbar = getIntent().getBooleanExtra("show_toolbar", true);
            
            // The hide is posted to the root view, so it runs later on the UI thread, after
            // onCreate returns.
            if(!showToolbar) {
            	browserLayout.rootView.post(new HideBackButtonRunnable(browserLayout));
            }

            rootLayout.addView(browserLayout.rootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            browserLayout.rootView.bringToFront();

            browserLayout.webView.setWebViewClient(new BrowserWebViewClient(this));
            // Registered under the name ext_window, which the window.close override in
            // BrowserWebViewClient calls.
            browserLayout.webView.addJavascriptInterface(new GalveraBrowserCloseJavascriptInterface(this), "ext_window");
            browserLayout.topBar.setOnCloseClickListener(new FinishClickListener(this));
            
            browserLayout.topBar.showButton(browserLayout.topBar.getCloseButton());

            if(browserLayout.toolbar != null)
            	browserLayout.toolbar.setListener(this);
            
            browserLayout.webView.setListener(this);
            // Loading starts last, after the client, interface and listeners are set, so callbacks
            // from the first page reach them.
            browserLayout.webView.load(getIntent().getStringExtra("url"), WebViewMode.BROWSER);
        }
    }
    
    @Override
    protected void onDestroy() {
    	// The top bar is removed from upload updates and the views are released before the web
    	// view is destroyed and the references are dropped.
    	UploadSessionRegistry.removeListener(browserLayout.topBar);
    	ViewUtils.releaseView(browserLayout.rootView);
    	ViewUtils.releaseView(rootLayout);
    	
    	if(browserLayout != null) {
    		if(browserLayout.webView != null)
    			browserLayout.webView.destroy();
    	}
    	
    	browserLayout = null;
    	
    	rootLayout.setOnClickListener(null);
        rootLayout = null;
    	
    	super.onDestroy();
    }

    @Override
    public void finish() {
        // Code 50005 is published with the intent's id (0 when absent) and the current URL only
        // while pendingResult is null.
        if (pendingResult == null) {
            Bundle publishData = new Bundle();
            publishData.putInt("id", getIntent().getIntExtra("id", 0));
            publishData.putString("end_url", browserLayout.webView.getUrl());
            publishResult(50005, publishData);
        }

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (browserLayout != null && browserLayout.webView != null) {
                // The script returns 'true' when the page's goBack() returns a truthy value, is
                // missing or throws. It returns 'false' when goBack() returns a falsy value, for
                // example undefined. BrowserListener receives that string, and the key is consumed
                // either way.
                browserLayout.webView.callJsWithCallback("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new BrowserListener(this)); 
                return true;
            }
        }

        // Other keys, and a back press with no web view, return false and are left to the system.
        return false;
    }
    
	/**
	 * Browser errors are ignored.
	 */
	public final void onBrowserError(String response) {
	}
	
	/**
	 * Browser messages are ignored.
	 */
	public final void onBrowserMessage(String data) {
	}
    
    public final void updateTitle(String title) {
        // Does nothing when the top bar or the config is null. Otherwise only the title changes,
        // and the config is reapplied while holding its lock.
        if (browserLayout.topBar != null && pageInfo != null) {
        	this.pageInfo.title = title;
        	
        	if(pageInfo != null) {
        		synchronized(pageInfo) {
            		browserLayout.topBar.setConfig(pageInfo);
        		}
        	}
        }

    }

	@Override
	public final void onToolbarAction(final ToolbarAction action) {
		// Ignored once the web view is gone. Otherwise the action is queued on the UI thread, so
		// the web view is touched only there.
		if(browserLayout != null && browserLayout.webView != null)
			runOnUiThread(new ToolbarActionRunnable(this, action));
	}
}
