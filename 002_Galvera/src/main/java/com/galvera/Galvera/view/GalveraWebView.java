/*
 * Configures a WebView for three modes and gives native code one way to run JavaScript in it.
 * setMode stores the mode, looks up an internal message-sending method by reflection, applies
 * settings, installs PageClient and ChromeClient, and attaches the JsCallback and input bridges.
 * evaluateJs uses that message method when it was found and otherwise posts a JsRunnable;
 * evaluateWithCallback and sendEvent build their scripts on top of it. PageClient shares
 * pageFinished, failingUrl and useJsNavigation with the outer class. A first successful finish in
 * SOCIAL mode switches loadUrl to in-page navigation, and a load error switches it back.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.CustomWebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.communication.TitleWebChromeClient;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.abtest.AbTestStore;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.config.ApiConfig;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.Theme;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GalveraWebView extends WebView {

	public enum WebViewMode {
		SOCIAL,
		AUTH,
		BROWSER
	}

	/**
	 * Cleared in onPageStarted and set at the end of onPageFinished, so the SOCIAL setup scripts
	 * run once per started load.
	 */
	private boolean pageFinished = false;
	/**
	 * Holds the URL of the last load error. onPageFinished skips notifying the listener for that
	 * URL, and a direct loadUrl clears it.
	 */
	private String failingUrl = null;
	private WebViewMode mode = null;
	private WebChromeClient chromeClient = null;
	private WebViewClient pageClient = null;
	/**
	 * While true, loadUrl hands http URLs to the page's own navigate function instead of loading
	 * them directly.
	 */
	private boolean useJsNavigation = false;
	private WebEventListener listener = null;

	// Internal sendMessage hook for running JavaScript:
	private Method sendMessageMethod;
	private Object webViewCore;

    // callback ids
    private AtomicInteger callbackIds = new AtomicInteger();
    /**
     * Pending listeners keyed by ids from callbackIds. JsCallback removes an entry when its result
     * arrives, so the entry for a script that never calls back stays here.
     */
    SparseArray<StringListener> callbacks = new SparseArray<StringListener>();

	private final class JsRunnable implements Runnable {

		private String script = null;
		private WebView webView = null;

		public JsRunnable(String json, WebView webView) {
			this.script = json;
			this.webView = webView;
		}

		// Runs the script with evaluateJavascript on KitKat and newer,
		// otherwise through loadUrl.
		@Override
		public final void run() {
			// The script carries the javascript: prefix added by evaluateJs. On older versions the
			// loadUrl below is this class's override, which passes the script straight to the
			// WebView because it doesn't start with http, and clears failingUrl on the way.
			if (script != null) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						// Looked up by reflection; any failure is swallowed and the script does
						// not run.
						Method evalJs = WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class);
						evalJs.invoke(webView, script, null);
					} catch (Exception e) {
					}
				} else {
					try {
						loadUrl(script);
					} catch (Exception e) {
						GalveraLog.info("Error while processing JavaScriptString!");
					}
				}
			} else {
				GalveraLog.info("Could not process JavaScript, the string is NULL");
			}
		}
	}

	/**
	 * Page client for WebView.
	 */
	public final class PageClient extends CustomWebViewClient {

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {

			// Open links to other hosts in a new activity.
			if (url == null) {
				return false;
			} else {
				// In SOCIAL and AUTH modes, a link whose host differs from the configured base web
				// URL's host opens in a new activity and is cancelled here. Same-host links, and
				// links whose URLs can't be parsed, load in place. The host comparison ignores
				// case, path and scheme.
				if (mode == WebViewMode.SOCIAL || mode == WebViewMode.AUTH) {
					URL referenceUrl = null;
					URL linkUrl = null;

					try {
						referenceUrl = new URL(ApiConfig.getValue("kGalveraBaseWebUrlKey"));
						linkUrl = new URL(url);
					} catch (Exception e) {
						GalveraLog.info("Couldn't create reference url");
					}

					if (referenceUrl != null && linkUrl != null) {
						if (!referenceUrl.getHost().equalsIgnoreCase(linkUrl.getHost())) {
							ActivityLauncher2.open(url, ActivityLauncher2.LaunchMode.NEW_ACTIVITY, true, false, new ActivityResultListener() {
								@Override
								public void onActivityResult(int resultCode, Intent data, Bundle result) { }
							});
							return true;
						}
					} else {
						return false;
					}
				} else if (mode == WebViewMode.BROWSER) {
					return false;
				}
			}

			return false;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// failingUrl is recorded only when a listener is set, and that listener is told the
			// failing URL.
			if (super.listener != null) {
				GalveraWebView.this.failingUrl = failingUrl;
				super.listener.onUrlChanged(failingUrl);
			}

			// Turning off JS navigation makes the next loadUrl a real load, which can leave the
			// failed page.
			if (GalveraWebView.this.useJsNavigation) {
				GalveraWebView.this.useJsNavigation = false;
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			WebViewUtils.prepareView(view);
			super.onPageStarted(view, url, favicon);

			pageFinished = false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			WebViewUtils.prepareView(view);

			// Run dependant JavaScripts
			if (mode == WebViewMode.SOCIAL && !GalveraWebView.this.pageFinished) {

				JSONObject settings = DeviceInfo.getSettings();

				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// inject the date picker js on Jelly Bean and older
					GalveraWebView.this.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
				}

				if (GalveraDevice.isPhone()) {
					String inputs = AbTestStore.getAlternative("native_inputs");
					// Native text inputs are added only on phones and only when the native_inputs
					// alternative equals "on", compared case-insensitively.
					if (inputs.equalsIgnoreCase("on")) {
						String setJs = GalveraWebViewInputExtensions.textInputJsSnippet(getResources().getString(R.string.galvera_done_text));
						GalveraWebView.this.evaluateJs(setJs);
					}
				}

				// inject the settings
				String injectSettingsJs = "window.settings = " + settings.toString();
				GalveraWebView.this.evaluateJs(injectSettingsJs);

				if (GalveraWebView.this.listener != null) {
					// Skipped when this URL is the one that just failed. Otherwise JS navigation
					// is switched on, the listener gets the URL, and the recorded failure is
					// cleared.
					if (GalveraWebView.this.failingUrl == null ||
						!GalveraWebView.this.failingUrl.equals(url)) {
						// Set JavaScript URL navigation
						// after onPageFinished
						GalveraWebView.this.useJsNavigation = true;
						GalveraWebView.this.listener.onMessage(url);
						GalveraWebView.this.failingUrl = null;
					}
				}
			}

			if (!GalveraWebView.this.pageFinished) {
				GalveraWebView.this.pageFinished = true;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Outside BROWSER mode a request may be answered from PrefetchManager. Returning null
			// lets the WebView fetch the URL itself.
			if (GalveraWebView.this.mode != WebViewMode.BROWSER) {
				return PrefetchManager.getResponse(url);
			} else {
				return null;
			}
		}
	}

	public final class ChromeClient extends TitleWebChromeClient {

		// Console messages from the page; only the file name of the source is used.
		public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
			String theSourceID = sourceID;
			File file = null;

			try {
				file = new File(sourceID);
			} catch (Exception ex) { }

			if (file != null && file.getName() != null)
				theSourceID = file.getName();
		}

		// This is called when web app storage quota has been reached.
		@Override
		public final void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Sets the quota to twice the space needed; for example, 5 MB needed gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
	}

	public GalveraWebView(Context context) {
		super(context);
	}

	public GalveraWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalveraWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public final void setMode(WebViewMode webMode) {

		// Call this before evaluateJs, because it decides which route evaluateJs takes and
		// installs the page and chrome clients.
		this.mode = webMode;

		// Look up the internal sendMessage method for running JavaScript
		Class<?> webViewClass = WebView.class;
		Object webViewProvider = this;
		// Reads a field named mProvider. If that lookup fails, the search continues on the WebView
		// class and this instance.
		try {
	        Field webViewProviderField = webViewClass.getDeclaredField("mProvider");
	        webViewProviderField.setAccessible(true);
	        webViewProvider = webViewProviderField.get(this);
	        webViewClass = webViewProvider.getClass();
		} catch (Throwable t) { }

        // If mWebViewCore or its sendMessage method can't be found, sendMessageMethod stays null
        // and evaluateJs falls back to JsRunnable.
        try {
            Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            webViewCoreField.setAccessible(true);
            webViewCore = webViewCoreField.get(webViewProvider);

            if (webViewCore != null) {
	            sendMessageMethod = webViewCore.getClass().getDeclaredMethod("sendMessage", new Class<?>[] {Message.class});
	            sendMessageMethod.setAccessible(true);
            }
        } catch(Throwable t) {
        }


		this.getSettings().setJavaScriptEnabled(true);
		int apiLevelVersion = Build.VERSION.SDK_INT;


		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		String databasePath = null;
		// The app cache settings below are applied only when a cache directory is available.
		if (this.getContext() != null && this.getContext().getCacheDir() != null)
			databasePath = this.getContext().getCacheDir().toString();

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

		// Both calls use the brand-core theme colour, which must be a string Color.parseColor
		// accepts, or it throws.
		IdGenerator.setBackground(this, new ColorDrawable(Color.parseColor(Theme.getColor("brand-core"))));
		this.setBackgroundColor(Color.parseColor(Theme.getColor("brand-core")));

		// Clients are created only when none is set, so calling setMode again keeps the existing
		// clients and their listener.
		if (this.pageClient == null) {
			this.pageClient = new PageClient();
			this.setWebViewClient(this.pageClient);
		}

		if (this.chromeClient == null) {
			this.chromeClient = new ChromeClient();
			this.setWebChromeClient(this.chromeClient);
		}

		if (databasePath != null) {
			if (Build.VERSION.SDK_INT > 7) {
				this.getSettings().setAppCacheEnabled(true);
			} else {
				this.getSettings().setAppCacheEnabled(false);
			}

			this.getSettings().setDomStorageEnabled(true);
			// The cache limit is 1024 * 1024 * 10 = 10485760 bytes.
			this.getSettings().setAppCacheMaxSize(1024 * 1024 * 10);
			this.getSettings().setAppCachePath(databasePath);
		}

		// Inject native interfaces
		GalveraWebViewInputExtensions nativeInterface = new GalveraWebViewInputExtensions(this);

		JsCallback jsCallback = new JsCallback(this);
		// Exposes the input extensions and JsCallback to page scripts under these names.
		// evaluateWithCallback builds scripts that call the everyplaycallback name.
		WebViewUtils.attachInterface(this, nativeInterface, "everyplayinput");
		WebViewUtils.attachInterface(this, jsCallback, "everyplaycallback");

		// Ignore long clicks.
		if (Build.VERSION.SDK_INT > 8) {
			// Long presses are consumed by this listener, and long clicks are also turned off, on
			// API levels above 8 only.
			this.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Do nothing here.
					// The view prevents long click.
					return true;
				}
			});

			this.setLongClickable(false);
		}
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// A NullPointerException from the superclass is ignored, so the client and listener fields
		// are still updated.
		try{
			super.setWebChromeClient(client);
		}
		catch (NullPointerException e)
		{
		}
		this.chromeClient = client;

		// The current listener is copied into a TitleWebChromeClient, so setListener and the
		// client setters can be called in either order.
		if (this.chromeClient instanceof TitleWebChromeClient) {
			if (this.listener != null)
				((TitleWebChromeClient) this.chromeClient).listener = this.listener; 
		}
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		try{
			super.setWebViewClient(client);
		}
		catch (NullPointerException e)
		{
		}
		this.pageClient = client;

		if (this.pageClient instanceof CustomWebViewClient) {
			if (this.listener != null)
				((CustomWebViewClient) this.pageClient).listener = this.listener; 
		}
	}

	/**
	 * Pushes the listener into whichever clients are already installed. Clients installed later
	 * pick it up in their setters.
	 */
	public void setListener(WebEventListener listener) {
		this.listener = listener;

		if (this.pageClient != null && this.pageClient instanceof CustomWebViewClient)
			((CustomWebViewClient) this.pageClient).listener = this.listener;

		if (this.chromeClient != null && this.chromeClient instanceof TitleWebChromeClient)
			((TitleWebChromeClient) this.chromeClient).listener = this.listener;
	}

	@Override
	public void destroy() {
		// The bridges are removed before super.destroy.
		WebViewUtils.removeInterface(this, "everyplaynative");
		WebViewUtils.removeInterface(this, "everyplayinput");
		WebViewUtils.removeInterface(this, "everyplaycallback");

		super.destroy();

		this.setWebChromeClient(null);
		this.setWebViewClient(null);

		if (this.chromeClient != null && this.chromeClient instanceof TitleWebChromeClient)
			((TitleWebChromeClient) this.chromeClient).listener = null;

		this.chromeClient = null;

		if (this.pageClient != null && this.pageClient instanceof CustomWebViewClient)
			((CustomWebViewClient) this.pageClient).listener = null;

		this.pageClient = null;

		if (this.listener != null)
			this.listener = null;
	}
	
	@Override
	public void loadUrl(String url) {
		// With JS navigation on, an http or https URL becomes a call to window.navigate, or an
		// assignment to document.location if that throws. JSONObject.quote turns the URL into a
		// quoted JavaScript string. Any other URL, such as a javascript: one, is loaded directly.
		if (this.useJsNavigation && url != null && url.startsWith("http")) {
			String quotedUrl = JSONObject.quote(url);
			evaluateJs(String.format("try { window.navigate(%s) } catch(e) { document.location = %s }", quotedUrl, quotedUrl));
		} else {
			GalveraWebView.this.failingUrl = null;
			super.loadUrl(url);
		}
	}

	public final void evaluateWithCallback(String js, StringListener listener) {
		// Ids come from an atomic counter, so concurrent callers never share one. For example,
		// with the counter at 3, evaluateWithCallback("document.title", l) stores l under 3 and
		// runs everyplaycallback.callback(3, document.title), whose result JsCallback hands to l.
		int cid = callbackIds.getAndIncrement();
		callbacks.put(cid, listener);

		String callbackJs = String.format("everyplaycallback.callback(%d, %s)", cid, js);
		evaluateJs(callbackJs);
	}

	public final void evaluateJs(final String script) {
		// Use the internal sendMessage method when it was found
		if (sendMessageMethod != null) {
			evaluateJsWithSendMessage(script);
			return;
		}

		String json = script;
		json = "javascript:" + json;
		this.post(new GalveraWebView.JsRunnable(json, GalveraWebView.this));
	}

	private void evaluateJsWithSendMessage(final String script) {
		GalveraWebView.this.post(new Runnable() {
			public void run() {
				// The script goes to the core object inside this message. A failure is logged and
				// the script is dropped.
				Message msg = Message.obtain(null, 194, script);
				try {
					sendMessageMethod.invoke(webViewCore, msg);
				} catch (Throwable e) {
					GalveraLog.info("Failed to evaluate javascript using send message!");
				}
			}
		});
	}

	public final void sendEvent(String name, Object info) {
		String json;
		try{
			// A null info throws here, and the event is dropped with a warning.
			json = info.toString();
		}catch(Exception e){
			GalveraLog.warning("Problems creating jsonString");
			return;
		}

		// info's toString must be a JavaScript value. For example, sendEvent("close", a JSONObject
		// holding {"a":1}) runs window.webview_events.process("close", {"a":1}).
		String script = String.format("window.webview_events.process(%s, %s)", JSONObject.quote(name), json);

		this.evaluateJs(script);
	}
}
