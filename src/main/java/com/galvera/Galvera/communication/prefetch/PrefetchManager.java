/*
 * Keeps a static map from resource key to PrefetchEntry and answers WebView requests from it.
 * Either refresh method clears the prefetch directory and requests a new manifest, whose handler
 * fills the map. A request URL maps to an entry only through its epkey or ep_key query parameter,
 * and only keys already in the map are served. The raw manifest and the count of files still being
 * checked are static fields shared with the handler and callback classes.
 */
package com.galvera.Galvera.communication.prefetch;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrefetchManager {
	static JSONObject manifest;
	
	private static HashMap<String, PrefetchEntry> resources = new HashMap<String, PrefetchEntry>();
	private static ArrayList<PrefetchEntry> queue = new ArrayList<PrefetchEntry>();
	private static ArrayList<PrefetchEntry> waiting = new ArrayList<PrefetchEntry>();
	/**
	 * Set to the manifest's file count and lowered once per file; the update that reaches zero
	 * triggers onManifestLoaded.
	 */
	static int pendingCount = 0;

	public static WebResourceResponse getResponse(String url) {
		String key;

		// An unknown key returns null rather than creating an empty entry through
		// getOrCreateEntry.
		if ((key = extractKey(url)) != null && !resources.containsKey(key)) {
			return null;
		}
		if (key != null) {
			return getOrCreateEntry(key).createWebResponse();
		}
		return null;
	}

	/**
	 * 
	 * @return manifest download url
	 */
	private static String buildManifestUrl() {
		String manifestUrl = Config.getConfigValue("kGalveraAppAPIURLKey") + "api/prefetch";
		
		JSONObject deviceInfo = DeviceInfo.buildWebAppSettings();
		
		HashMap<String, String> extraParams = new HashMap<String, String>();
		// Add required from device info
		try {
			extraParams.put("build", deviceInfo.getString("build"));
			extraParams.put("platform", deviceInfo.getString("platform"));
			extraParams.put("platformVersion", deviceInfo.getString("platformVersion"));
			extraParams.put("deviceType", deviceInfo.getString("deviceType"));
			extraParams.put("tablet", deviceInfo.getBoolean("tablet") ? "true" : "false");
			extraParams.put("sandbox", deviceInfo.getBoolean("sandbox") ? "true" : "false");
			extraParams.put("v", "2"); // Manifest version
			
			// Add optional from device info
			if (deviceInfo.has("installerPackageName")) {
				extraParams.put("ipn", deviceInfo.getString("installerPackageName"));
			}
			
			// Append Theme if available
			JSONObject themeObj = null;
			if((themeObj = Theme.toWebViewJson(Theme.getTheme()))!=null) {
				extraParams.put("theme", themeObj.toString());
			}
		} catch (JSONException e) {
			// A JSONException skips the remaining parameters, but the URL is still built from the
			// ones already added.
			GalveraLog.error("ERROR: settings object contains invalid data");
		}
		return HttpHelper.addParams(manifestUrl, extraParams);
	}
	
	private static String extractKey(String url) {
		String key = null;
		URL parsedUrl = null;
		try {
			parsedUrl = new URL(url);
		} catch (Exception e) {
			return null;
		} 
		// A URL is examined only when its host ends with this suffix, its text contains either key
		// name, and it has a query.
		if (parsedUrl.getHost().endsWith("sdkhost.example") && (url.contains("epkey") || url.contains("ep_key")) && parsedUrl.getQuery() != null) { 
			String[] pairs = parsedUrl.getQuery().split("&");
			for (String pair : pairs) {
				// The value is the text between the first and second '=', so 'epkey=a=b' yields
				// 'a'. The first matching pair wins, so '?x=1&epkey=abc' gives 'abc'.
				String[] kv = pair.split("=");
				// Skip parameters without a value
				if (kv.length < 2) {
					continue;
				}
				String k = kv[0];
				String v = kv[1];
				
				if(k != null && (k.equals("epkey") || k.equals("ep_key"))) {
					key = v;
					break;
				}
			}
		}
		return key;
	}

	/**
	 * When the key is absent, a fresh entry is added whose fileName is the key. Later manifests
	 * reuse the same entry and its listeners.
	 */
	static PrefetchEntry getOrCreateEntry(String key) {
		PrefetchEntry entry = null;
		if (!resources.containsKey(key)) {
			entry = new PrefetchEntry();
			entry.fileName = key;
			resources.put(key, entry);
		} else {
			entry = resources.get(key);
		}
		return entry;
	}

	private static void requestManifest(ManifestCallback callback) {
		HttpHelper.executeWithEntity(
				HttpMethod.GET, buildManifestUrl(), 
				(HttpEntity)null, 
				(ResponseHandler)new ManifestResponseHandler(callback));
	}

	public static void refresh() {
		FileStorage.deleteRecursively(FileStorage.getPrefetchDir());
		// The manifest is processed as usual, but with a null callback no results or errors are
		// reported.
		requestManifest(null);
	}
	
	public static void refreshWithCallback(ManifestCallback callback) {
		FileStorage.deleteRecursively(FileStorage.getPrefetchDir());
		requestManifest(callback);
	}
}
