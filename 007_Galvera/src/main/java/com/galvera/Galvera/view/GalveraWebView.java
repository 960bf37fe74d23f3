/*
 * A WebView subclass that is configured only when setMode is called, which sets up settings,
 * scrolling and focus, the theme background, default clients and two JavaScript bridge objects.
 * Scripts go through runJs, which posts work to the view's queue. It posts a task driven by a
 * sendMessage method found by reflection on an internal core object, or a javascript: URL runnable
 * when that lookup failed. The listener is shared state: setListener pushes it into the current
 * clients, and both client setters push it into a new client, so it arrives whichever is set
 * first.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.MarkerInterface;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.WebViewListenerClient;
import com.galvera.Galvera.communication.WebViewTitleClient;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.theme.ThemeResources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class GalveraWebView extends WebView 
{
	boolean loaded = false;
	String currentUrl = null;
	WebViewMode mode = null;
	private WebChromeClient chromeClient = null;
	private WebViewClient webClient = null;
	boolean navigateWithWindow = false;
	WebEventListener listener = null;
	/**
	 * Both stay null unless the reflective lookup in setMode succeeds; a non-null
	 * sendMessageMethod is what makes runJs post a RunJsTask instead of a javascript: URL.
	 */
	Method sendMessageMethod;
	Object webViewCore;
    /**
     * Maps callback ids to the markers passed to runJsWithCallback; ids come from callbackIds,
     * which starts at 0 and is atomic so concurrent callers never share an id.
     */
    private SparseArray callbacks = new SparseArray();
    private AtomicInteger callbackIds = new AtomicInteger();
	
	public GalveraWebView(Context context)
	{
		super(context);
	}
	
	public GalveraWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public GalveraWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * mode must be non-null, because its name is read before anything else runs.
	 */
	public final void setMode(WebViewMode mode)
	{
		this.mode = mode;
		(new StringBuilder("Mode: ")).append(this.mode.name()).toString();
    	// Step one reads WebView's private provider field; if that fails the catch leaves webview
    	// as this and the class as WebView, so step two searches WebView itself.
    	Object webview = this;
    	Class webViewProviderClass = WebView.class;
		try {
	    	Field providerField = webViewProviderClass.getDeclaredField("mProvider");
	    	providerField.setAccessible(true);
	    	webview = providerField.get(this);
	    	webViewProviderClass = webview.getClass();
		}
		catch (Throwable e) { }
		// Any failure here, or a null core object, leaves sendMessageMethod unset and runJs falls
		// back to javascript: URLs.
		try {
			Field providerField = webViewProviderClass.getDeclaredField("mWebViewCore");
	    	providerField.setAccessible(true);
	    	webViewCore = providerField.get(webview);
	    	if (webViewCore != null) {
		    	Class webViewCoreClass = webViewCore.getClass();
		    	sendMessageMethod = webViewCoreClass.getDeclaredMethod("sendMessage", Message.class);
		    	sendMessageMethod.setAccessible(true);
	    	}
		}
		catch (Throwable e) { }
		
        getSettings().setJavaScriptEnabled(true);
        
    	getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// folderPath stays null when there is no context or cache directory, which skips the app
		// cache and DOM storage block below.
		String folderPath = null;
		if (getContext() != null && getContext().getCacheDir() != null) {
			folderPath = getContext().getCacheDir().toString();			
		}

        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
    	getSettings().setLightTouchEnabled(false);
    	getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    	getSettings().setSupportMultipleWindows(false);
    	getSettings().setPluginState(WebSettings.PluginState.OFF);
    	getSettings().setAllowFileAccess(false);
    	getSettings().setSavePassword(false);
        
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setInitialScale(0);
        ViewUtils.applyBackground(this, new ColorDrawable(Color.parseColor(ThemeResources.getColorValue("brand-core"))));
        setBackgroundColor(Color.parseColor(ThemeResources.getColorValue("brand-core")));
        
        // Default clients are created only when none has been set, so a client installed before
        // setMode is kept; both go through the overridden setters, which also hand over any
        // listener.
        if (webClient == null) {
	    	webClient = new WebClientImpl(this);
	    	setWebViewClient(webClient);
        }
        if (chromeClient == null) {
        	 chromeClient = new ChromeClientImpl(this);
        	 setWebChromeClient(chromeClient);
        }
        
        if (folderPath != null) {
        	// App cache is on only above API level 7; the cap is 1024 × 1024 × 10 = 10,485,760
        	// bytes.
        	getSettings().setAppCacheEnabled(Build.VERSION.SDK_INT > 7);
    		getSettings().setDomStorageEnabled(true);
    		getSettings().setAppCacheMaxSize(1024 * 1024 * 10);
    		getSettings().setAppCachePath(folderPath);        		
        }
        
		GalveraWebViewInputExtensions everyplaywebviewinputextensions = new GalveraWebViewInputExtensions(this);
		JsCallbackBridge jscallback = new JsCallbackBridge(this);		
		// The second name must match the object called in the script built by runJsWithCallback.
		JsBridge.addInterface(this, everyplaywebviewinputextensions, "everyplayinput");
		JsBridge.addInterface(this, jscallback, "everyplaycallback");
		// Above API level 8 a long-click listener is attached and long clicking is then turned
		// off.
		if(Build.VERSION.SDK_INT > 8) {
			setOnLongClickListener(new LongClickListener(this));			
			setLongClickable(false);
		}
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient object)
	{
		// A NullPointerException from the platform setter is swallowed, so the field update and
		// listener hand-off below still run.
		try {
			super.setWebChromeClient(object);
		} catch (NullPointerException e) {
			(new StringBuilder("Exception caught:")).append(e).toString();
		}
        chromeClient = object;
    	if (chromeClient instanceof WebViewTitleClient && listener != null) {
    		((WebViewTitleClient) chromeClient).setListener(listener);
    	}
	}
	
	@Override
	public void setWebViewClient(WebViewClient object)
	{
		try {
			super.setWebViewClient(object);
		} catch (NullPointerException e) {
			(new StringBuilder("Exception caught:")).append(e).toString();
		}
    	webClient = object;
    	if (webClient instanceof WebViewListenerClient && listener != null) {
    		((WebViewListenerClient) webClient).setListener(listener);
        }
	}
	
	/**
	 * Forwards the listener to whichever current clients implement the listener interfaces;
	 * clients set later receive it from their setters.
	 */
	public void setListener(WebEventListener object)
	{
		listener = object;
    	if (webClient != null && webClient instanceof WebViewListenerClient) {
    		((WebViewListenerClient) webClient).setListener(listener);
        }
    	if (chromeClient != null && chromeClient instanceof WebViewTitleClient) {
    		((WebViewTitleClient) chromeClient).setListener(listener);
    	}
	}
	
	@Override
	public void destroy()
	{
		// Bridge names are removed before super.destroy, then both clients are set to null through
		// the overrides, which swallow a NullPointerException from the platform.
		JsBridge.removeInterface(this, "everyplaynative");
		JsBridge.removeInterface(this, "everyplayinput");
		JsBridge.removeInterface(this, "everyplaycallback");
		super.destroy();
        setWebChromeClient(null);
    	setWebViewClient(null);
    	if (chromeClient != null && chromeClient instanceof WebViewTitleClient) {
    		((WebViewTitleClient) chromeClient).setListener(null);
    	}
    	chromeClient = null;
    	if (webClient != null && webClient instanceof WebViewListenerClient) {
    		((WebViewListenerClient) webClient).setListener(null);
    	}
    	webClient = null;
    	if (listener != null) {   		
    		listener = null;
    	}
	}
	
	@Override
	public void loadUrl(String url)
	{		
		// url must be non-null, since startsWith is called on it here.
		String stuff = (new StringBuilder()).append(navigateWithWindow).append(", ").append(url).append(", ").append(url.startsWith("http")).toString();
		if (navigateWithWindow && url != null && url.startsWith("http")) { 
			// The URL is placed inside single-quoted JS string literals
			String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
			url = String.format("try { window.navigate('%s') } catch(e) { document.location = '%s' }", escapedUrl, escapedUrl);
			runJs(url);				
		} else {
			// Only the direct load clears currentUrl; the script path leaves it as is.
			currentUrl = null;
			super.loadUrl(url);
		}
	}
	
	/**
	 * The marker is stored before the script is queued. url is an expression inserted unquoted: a
	 * first call with getX() runs everyplaycallback.callback(0, getX()).
	 */
	public final void runJsWithCallback(String url, MarkerInterface marker) {		
		final int callbackId = callbackIds.getAndIncrement();
    	callbacks.put(callbackId, marker);
		url = String.format("everyplaycallback.callback(%d, %s)", callbackId, url);
		runJs(url);
	}
	
	/**
	 * Both branches post to the view, so the script runs later on the UI thread, never inside this
	 * call.
	 */
	public final void runJs(String url)
	{
		if (sendMessageMethod != null) {
			RunJsTask webViewTask = new RunJsTask(this, url);
			post(webViewTask);
		} else {
			url = (new StringBuilder()).append("javascript:").append(url).toString();
			JsRunnable jsRunnable = new JsRunnable(this, url, this);
			(new StringBuilder()).append("Running JS String: ").append(url).toString();
			post(jsRunnable);
		}
	}
	
	/**
	 * The toString text of eventData is inserted raw as the second argument, so it must be valid
	 * script such as JSON; a null eventData throws, which is caught, logged, and nothing runs. For
	 * example name ready with data text {"a":1} runs window.webview_events.process("ready",
	 * {"a":1}); eventName is placed between double quotes as is.
	 */
	public final void sendEvent(String eventName, Object eventData) {
		String jsonData = "";
		try {
			jsonData = eventData.toString();
		} catch (Exception e) {					
			GalveraLog.warning("Problems creating jsonString");
			return;
		}
		String payload = String.format("window.webview_events.process(\"%s\", %s)", eventName, jsonData);
		runJs(payload);
	}
}
