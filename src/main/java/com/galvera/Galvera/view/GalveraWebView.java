/*
 * A WebView that loads the app's web content and runs JavaScript in it. open records the content
 * type, falls back to a configured base URL for SOCIAL content that has no URL, and looks up an
 * internal message method by reflection. It then applies settings, clients and JS interfaces
 * before loading the URL. evaluateJs posts scripts either through that reflected method or as
 * javascript: URLs, and runWithCallback, sendEvent and navigate-mode loadUrl build their scripts
 * on top of it with escapeJsString. A listener passed to setListener reaches whichever WebApp
 * clients are installed, whatever the order of calls.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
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

import com.galvera.Galvera.communication.AuthResultListener;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.communication.WebAppChromeClient;
import com.galvera.Galvera.communication.WebAppViewClient;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class GalveraWebView extends WebView
{
	boolean ready = false;
	String lastUrl = null;
	ContentType mode = null;
	
	private WebChromeClient chromeClient = null;
	private WebViewClient webViewClient = null;

	boolean navigateMode = false;

	AuthResultListener listener = null;
	
	/*
	 * These deal with the custom javascript execution through the internal WebViewCore.
	 */
	Method sendMessageMethod;
	Object webViewCore;
	
	// Callbacks for the everyplaycallback JS object
	SparseArray<StringListener> callbacks = new SparseArray<StringListener>();
	/**
	 * getAndIncrement gives each runWithCallback call its own key, starting at 0, even across
	 * threads.
	 */
	private AtomicInteger callbackCounter = new AtomicInteger();
	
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
	 * type must be non-null, because its name is read first.
	 */
	public final void open(String url, ContentType type)
	{
		/*
		 * URL
		 */
		mode = type;
		
		String modeDescription = "Mode: " + mode.name();
		
		if(ContentType.SOCIAL == mode)
		{
			// Only SOCIAL content replaces a null url with the configured base web URL; other
			// types keep the url as given.
			if(url == null)
			{
				url = Config.getConfigValue("kGalveraBaseWebUrlKey");
			}
		}

		/*
		 * Look up the internal WebViewCore and its sendMessage method by reflection
		 */
		Class<?> webViewClass = WebView.class;
		// When WebView delegates to an mProvider object, the core field is searched on the
		// provider's class; otherwise the search stays on WebView itself.
		Object provider = this;
		try
		{
			Field providerField = webViewClass.getDeclaredField("mProvider");
			providerField.setAccessible(true);
			provider = providerField.get(this);
			webViewClass = provider.getClass();
		}
		catch (Throwable th)
		{}
		
		// Any lookup failure is swallowed and leaves sendMessageMethod null, which makes
		// evaluateJs fall back to javascript: URLs.
		try
		{
			Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
			webViewCoreField.setAccessible(true);
			
			this.webViewCore = webViewCoreField.get(provider);
			
			if(this.webViewCore != null)
			{
				this.sendMessageMethod = webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
				this.sendMessageMethod.setAccessible(true);
			}
		}
		catch (Throwable th)
		{}
		
		/*
		 * Setup our WebView
		 */
		setupGalveraWebView(url);
		// Setup runs before the load so the clients and JavaScript interfaces are already attached
		// when the first page starts.
		loadUrl(url);
		
		/*
		 * Disable long click
		 */
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) 
        {
            this.setOnLongClickListener(new LongClickBlocker(this));
            this.setLongClickable(false);          
        }
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient client)
	{
		super.setWebChromeClient(client);
		
		// The client is stored so that a later setListener can reach it, and a listener that is
		// already set is handed to it at once.
		this.chromeClient = client;
		
		if(this.chromeClient instanceof WebAppChromeClient)
		{
			if(listener != null)
			{
				((WebAppChromeClient) this.chromeClient).setListener(listener);
			}
		}
	}
	
	@Override
	public void setWebViewClient(WebViewClient client)
	{
		super.setWebViewClient(client);
		
		this.webViewClient = client;
		
		if(this.webViewClient instanceof WebAppViewClient)
		{
			if(listener != null)
			{
				((WebAppViewClient) this.webViewClient).setListener(listener);
			}
		}
	}
	
	/**
	 * Together with the two client setters, this lets the listener and the clients be set in
	 * either order.
	 */
	public void setListener(AuthResultListener l)
	{
		this.listener = l;
		
		if(this.webViewClient != null)
		{
			if(this.webViewClient instanceof WebAppViewClient)
			{
				((WebAppViewClient) this.webViewClient).setListener(this.listener);
			}		
		}
		
		if(this.chromeClient != null)
		{
			if(this.chromeClient instanceof WebAppChromeClient)
			{
				((WebAppChromeClient) this.chromeClient).setListener(this.listener);
			}
		}
	}

	@Override
	public void destroy()
	{
		removeJavascriptInterface("everyplaynative");
		
		super.destroy();
	
		this.setWebChromeClient(null);
		this.setWebViewClient(null);
		
		if(this.chromeClient != null)
		{
			if(this.chromeClient instanceof WebAppChromeClient)
			{
				((WebAppChromeClient) this.chromeClient).setListener(null);
			}
		}
		chromeClient = null;
		
		if(this.webViewClient != null)
		{
			if(this.webViewClient instanceof WebAppViewClient)
			{
				((WebAppViewClient) this.webViewClient).setListener(null);
			}
		}
		webViewClient = null;
		
		if(this.listener != null)
		{
			listener = null;
		}
	}
	
	/**
	 * In navigate mode, http URLs are handed to the page's own navigation instead of being reloaded.
	 * @param url
	 */
	@Override
	public void loadUrl(String url)
	{
		String hmm = this.navigateMode + ", " + url + ", " + (url != null && url.startsWith("http"));
		
		if(this.navigateMode && url != null && url.startsWith("http"))
		{
			String jsUrl = escapeJsString(url);
			evaluateJs(String.format("try { window.navigate('%s') } catch(e) { document.location = '%s' }", jsUrl, jsUrl));
		}
		else
		{
			lastUrl = null;
			super.loadUrl(url);
		}
	}
	
	/*
	 * Javascript-related functions
	 */
	public final void runWithCallback(String jsRunnable, StringListener callback)
	{
		// The key is stored with the callback and passed as the first argument; jsRunnable goes in
		// unquoted, so it must be a JavaScript expression. The first call produces
		// everyplaycallback.callback(0, <jsRunnable>).
		int key = this.callbackCounter.getAndIncrement();
		this.callbacks.put(key, callback);

		evaluateJs(String.format("everyplaycallback.callback(%d, %s)", key, jsRunnable));
	}
	
	public final void evaluateJs(String runnable)
	{
		// Both paths post to the view's queue, so the script runs later on the UI thread and never
		// inside this call.
		if(this.sendMessageMethod != null) // Through the WebViewCore
		{			
			JsSendMessageRunner task = new JsSendMessageRunner(this, runnable);
			this.post(task);
		}
		else // Through a javascript: URL
		{
			String jsString = "javascript:" + runnable;
			JavascriptEvaluator task = new JavascriptEvaluator(this, jsString, this);
			
			String debugMessage = "Running JS String: " + jsString;
			
			this.post(task);
		}
	}
	
	/**
	 * Sends an event to the WebView.
	 */
	public final void sendEvent(String eventType, Object data)
	{
		String jsonString;
		
		try
		{
			// The result of toString is inserted as a JavaScript expression, so it must already be
			// JSON text. A null data throws here, and the event is dropped after logging. Example:
			// "login" with {"a":1} gives window.webview_events.process("login", {"a":1}).
			jsonString = data.toString();
		}
		catch(Exception oom)
		{
			GalveraLog.error("Problems creating jsonString");
			return;
		}

		evaluateJs(String.format("window.webview_events.process(\"%s\", %s)", escapeJsString(eventType), jsonString));
	}

	/**
	 * Encodes a value for use inside a quoted JavaScript string literal.
	 */
	public static String escapeJsString(String value)
	{
		if(value == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '%' || c < 0x20 || c == 0x2028 || c == 0x2029)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Misc functions
	 */
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupGalveraWebView(String url)
	{
		this.getSettings().setJavaScriptEnabled(true);
		
		int sdk = android.os.Build.VERSION.SDK_INT;
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		Context ctxt = getContext();
		String cacheDir = null;
		if(ctxt != null && ctxt.getCacheDir() != null)
		{
			cacheDir = ctxt.getCacheDir().toString();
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
		
		ViewUtils.setBackgroundCompat(this, new ColorDrawable(Color.parseColor(Theme.getColor("brand-core"))));
		this.setBackgroundColor(Color.parseColor(Theme.getColor("brand-core")));
		
		// Default clients are created only when none were set before open, so clients supplied
		// earlier are kept.
		if(this.webViewClient == null)
		{
			this.webViewClient = new GalveraWebViewClient(this);
			this.setWebViewClient(webViewClient);
		}
		
		if(this.chromeClient == null)
		{
			this.chromeClient = new GalveraChromeClient(this);
			this.setWebChromeClient(chromeClient);
		}
		
		// App cache and DOM storage are configured only when a cache directory exists; the app
		// cache is capped at 10485760 bytes (10 MB).
		if(cacheDir != null)
		{
			/*
			 * App cache is only enabled above API 7
			 */
			this.getSettings().setAppCacheEnabled(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1);
			this.getSettings().setDomStorageEnabled(true);
			this.getSettings().setAppCacheMaxSize(1024 * 1024 * 10);
			this.getSettings().setAppCachePath(cacheDir);
		}
		
		/*
		 * Interfaces for javascript
		 */
		this.addJavascriptInterface(new GalveraWebViewInputExtensions(this), "everyplayinput");
		this.addJavascriptInterface(new JsCallback(this), "everyplaycallback");
	}
}
