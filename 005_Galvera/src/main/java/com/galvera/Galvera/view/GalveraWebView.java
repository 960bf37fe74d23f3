/*
 * A WebView subclass that hosts the social web content and carries messages between Java and its
 * JavaScript. load() stores the mode, tries to find a private sendMessage hook by reflection,
 * applies settings, default clients and the JS bridges through setupGalveraWebView, and then loads
 * the URL. The listener is kept on this view and handed to any view or chrome client of the
 * Listener types, whichever of setListener or the client setters is called first. Java reaches the
 * page through runJs, which sendEvent and callJsWithCallback wrap in calls to
 * window.webview_events.process and everyplaycallback.callback.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.CommunicationListener;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.JsCallback;
import com.galvera.Galvera.communication.ListenerChromeClient;
import com.galvera.Galvera.communication.ListenerViewClient;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.GalveraConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GalveraWebView extends WebView
{
	boolean  pageLoaded = false;
	/**
	 * Cleared each time loadUrl takes the normal loading path.
	 */
	String   pendingUrl = null;
	
	WebViewMode mode = null;
	private WebChromeClient chromeClient = null;
    private WebViewClient viewClient = null;
    
    /**
     * When true, loadUrl sends URLs that start with "http" to the page's own navigate function
     * instead of reloading the WebView.
     */
    boolean useJsNavigation = false;
	
	/**
	 * Kept here so it can be given to clients that are set later, and dropped again in destroy().
	 */
	CommunicationListener listener = null;
	
	public GalveraWebView(Context context) {
		super(context);
	}

	public GalveraWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalveraWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	public final void load(String url, WebViewMode mode)
	{
		// Stored before anything else, since the SOCIAL check and the mode name below read this
		// field.
		this.mode = mode;
		
        String modeDescription = "Mode: " + this.mode.name();
		
		// Use the default base URL in social mode
		if(WebViewMode.SOCIAL == this.mode && url == null)
		{
			url = GalveraConfig.getString("kGalveraBaseWebUrlKey");
		}

		// If the WebView has an mProvider field, the lookup below continues on the provider
		// object. If it has none, the failure is swallowed and the lookup runs on WebView itself.
		Class<?> webViewClass = WebView.class;
		Object provider = this;
		try
		{
	        Field providerField = webViewClass.getDeclaredField("mProvider");
	        providerField.setAccessible(true);
	        provider = providerField.get(this);
	        webViewClass = provider.getClass();
		}
		catch (Throwable e)
		{
		}
		
		try
		{
	        // Any failure here leaves sendMessageMethod null, and runJs then falls back to loading
	        // "javascript:" URLs.
	        Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
	        webViewCoreField.setAccessible(true);
	        
	        webViewCore = webViewCoreField.get(provider);
	        if (webViewCore != null) {
	            sendMessageMethod = webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
	            sendMessageMethod.setAccessible(true);
	        }
		}
		catch (Throwable e)
		{				
		}
		
		// Setup comes first so that settings, clients and JS interfaces already exist when the
		// first page starts loading.
		setupGalveraWebView(url);
		this.loadUrl(url);
		
    	// Disable long click
    	if(Build.VERSION.SDK_INT > 8)
    	{
    		// Long clicks go to a LongClickBlocker and are also switched off, but only on SDK
    		// versions above 8.
    		this.setOnLongClickListener(new LongClickBlocker(this));
    		this.setLongClickable(false);
    	}
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient client)
	{
		super.setWebChromeClient(client);
		this.chromeClient = client;
		// The listener is attached only if one is already set. Otherwise setListener attaches it
		// later, so either call order works.
		if(this.chromeClient instanceof ListenerChromeClient)
		{
			if(listener != null)
			{
				ListenerChromeClient clChromeClient = (ListenerChromeClient)this.chromeClient;
				clChromeClient.setListener(listener);
			}
		}
	}
	
	@Override 
    public void setWebViewClient(WebViewClient client)
    {
		super.setWebViewClient(client);
		this.viewClient = client;
		if(this.viewClient instanceof ListenerViewClient)
		{
			if(listener != null)
			{
				ListenerViewClient clViewClient = (ListenerViewClient)this.viewClient;
				clViewClient.setListener(listener);
			}
		}
    }	
	
	public void setListener(CommunicationListener listener)
	{
		this.listener = listener;
		if(this.viewClient != null && this.viewClient instanceof ListenerViewClient)
		{
			ListenerViewClient clViewClient = (ListenerViewClient)this.viewClient;
			clViewClient.setListener(this.listener);
		}
		
		if(this.chromeClient != null && this.chromeClient instanceof ListenerChromeClient)
		{
			ListenerChromeClient clChromeClient = (ListenerChromeClient)this.chromeClient;
			clChromeClient.setListener(this.listener);
		}
	}

	@Override
	public void destroy() {
        // The interface is removed while the view is still alive, before super.destroy() tears it
        // down.
        this.removeJavascriptInterface("everyplaynative");
		super.destroy();
		
		// Cleanup
		
		setWebChromeClient(null);
		setWebViewClient(null);
		
		if(this.chromeClient != null && this.chromeClient instanceof ListenerChromeClient)
		{
			ListenerChromeClient clViewClient = (ListenerChromeClient)this.chromeClient;
			clViewClient.setListener(null);
		}
		this.chromeClient = null;
		
		if(this.viewClient != null && this.viewClient instanceof ListenerViewClient)
		{
			ListenerViewClient clViewClient = (ListenerViewClient)this.viewClient;
			clViewClient.setListener(null);
		}
		this.viewClient = null;
		
		if(listener != null)
		{
			this.listener = null;
		}
	}

	@Override
	public void loadUrl(String url) {
		String navigationDescription = this.useJsNavigation + ", " + url + ", " + (url != null && url.startsWith("http"));
		// A URL starting with "http" also covers "https". It is JSON-quoted so it can be dropped
		// into the script as a string literal, and document.location is used if window.navigate
		// throws.
		if (this.useJsNavigation && url != null && url.startsWith("http"))
		{
			String quotedUrl = JSONObject.quote(url);
			runJs(String.format("try { window.navigate(%s) } catch(e) { document.location = %s }", quotedUrl, quotedUrl));
		}
		else
		{
			// Covers non-http URLs, null and the case where JS navigation is off.
			pendingUrl = null;
			super.loadUrl(url);
		}
	}

	// This function allows for JS function callbacks to be run
	private SparseArray callbacks = new SparseArray();
	/**
	 * The counter starts at 0 and each call takes the next value, so the first call runs
	 * "everyplaycallback.callback(0, <jsString>)". jsString is inserted as it stands and must be a
	 * valid JS expression.
	 */
	private AtomicInteger callbackIds = new AtomicInteger();
	public final void callJsWithCallback(String jsString, JsCallback callback)
	{
		int callbackId = callbackIds.getAndIncrement();
			
		// Add to callbacks so that we are able to return the JSON object to the correct callback
		callbacks.put(callbackId, callback);
				
		// Run the JS with specified callback
		runJs(String.format("everyplaycallback.callback(%d, %s)", callbackId, jsString));
	}
	

	/**
	 * Set only when load() finds them by reflection. They remain null otherwise.
	 */
	Object webViewCore;
	Method sendMessageMethod;
	
	
	/**
	 * Run JS string inside the WebView.
	 */
	public final void runJs(String jsString)
	{
		// Either way the script runs later, posted to this view's UI thread: through a
		// PendingJsRunnable when the sendMessage hook was found, or as a "javascript:" URL through
		// JsExecutor otherwise.
		if (sendMessageMethod != null) {
			this.post(new PendingJsRunnable(this, jsString));
		} else {
			jsString = "javascript:" + jsString;
			JsExecutor _jsExecutor = new JsExecutor(this, jsString, this);
			this.post(_jsExecutor);
		}
	}
	
	public final void sendEvent(String event, Object object)
	{
		String jsonString = "";
		try
		{
			// A null object throws here; the error is logged and nothing is sent.
			jsonString = object.toString();
		}
		catch (Exception e)
		{
			GalveraLog.error("Problems creating jsonString");
			return;
		}
		
		// The event name is JSON-quoted, but the object's text is inserted as it stands. For
		// example, sendEvent("ping", new JSONObject()) runs window.webview_events.process("ping",
		// {}).
		runJs(String.format("window.webview_events.process(%s, %s)", JSONObject.quote(event), jsonString));
	}

    @SuppressLint("SetJavaScriptEnabled")
	private void setupGalveraWebView(String url)
    {
    	this.getSettings().setJavaScriptEnabled(true);
	    String cachePath = null;
	    
	    this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	   
	    if(this.getContext() != null && this.getContext().getCacheDir() != null) {
	    	cachePath = this.getContext().getCacheDir().toString();
	    }
	    
	    this.getSettings().setSupportZoom(false);
	    this.getSettings().setBuiltInZoomControls(false);
	    this.getSettings().setLightTouchEnabled(false);

	    this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    this.getSettings().setSupportMultipleWindows(false);
	    this.getSettings().setPluginState(WebSettings.PluginState.OFF);
	    this.getSettings().setAllowFileAccess(false);
	    this.getSettings().setSavePassword(false);

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setInitialScale(0);
		
	    // Set background color
	    ViewUtils.setBackground(this, new ColorDrawable(this.getResources().getColor(R.color.galvera_blue)));
	    this.setBackgroundColor(this.getResources().getColor(R.color.galvera_blue)); 
	    
	    // Setup web clients if none were set.
	    if(viewClient == null) {
	    	// A default client is created only if none was set. It goes through the overridden
	    	// setter, so a listener set earlier is attached to it.
	    	viewClient = new ViewClient(this);
	    	this.setWebViewClient(viewClient);
	    }
	    
	    if (chromeClient == null) {
	    	chromeClient = new ChromeClient(this);
	    	this.setWebChromeClient(chromeClient);
	    }
	    
	    // Enable the app cache when a cache directory is available
		if(cachePath != null)
		{
			// App cache and DOM storage are turned on only when the context has a cache directory.
			// The app cache also needs an SDK version above 7.
			this.getSettings().setAppCacheEnabled(Build.VERSION.SDK_INT > 7);
			this.getSettings().setDomStorageEnabled(true);
			// 1024 * 1024 * 10 = 10,485,760 bytes.
			this.getSettings().setAppCacheMaxSize(1024 * 1024 * 10); // Use maximum cache of 10 MiB
			this.getSettings().setAppCachePath(cachePath);
		}
		
		// Add everyplayinput to the WebView.
		addJavascriptInterface(new GalveraWebViewInputExtensions(this), "everyplayinput");

		// Add everyplaycallback to the WebView. This allows for JS function callbacks to be run.
		addJavascriptInterface(new CallbackBridge(this), "everyplaycallback");
    }
}
